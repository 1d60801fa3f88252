/*
 * Holds the search screen's UI state and small shared pieces: a query field with a clear button,
 * and two dialogs with fixed text that both build on one private message dialog. SearchUiState is
 * a sealed class with five cases, so a when over it can list them all, as the search content does.
 * ErrorDialog and InfoDialog differ only in the title and text they pass.
 */
package app.search.viewmodel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.telrito.app.data.TorrentResult

sealed class SearchUiState {
    object Idle : SearchUiState()
    object Loading : SearchUiState()
    data class Success(val results: List<TorrentResult>) : SearchUiState()
    data class Error(val message: String) : SearchUiState()
    /** A search attempted before the terms were accepted. */
    object ApiError : SearchUiState()
}

/** The state that holds results. */
typealias SearchResultsState = SearchUiState.Success

/**
 * The trailing icon only calls onClear; the caller decides what clearing means, for example
 * setting the query to an empty string.
 */
@Composable
fun SearchField(query: String, onValueChange: (String) -> Unit, onClear: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = query,
        onValueChange = onValueChange,
        modifier = modifier.testTag("search_field"),
        singleLine = true,
        trailingIcon = { IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = "Clear") } }
    )
}

@Composable
fun ErrorDialog(onDismiss: () -> Unit) = MessageDialog(
    "Something went wrong?",
    "If a search or a download fails, check your connection and try again.",
    onDismiss
)

@Composable
fun InfoDialog(onDismiss: () -> Unit) = MessageDialog(
    "About",
    "Search torrents and download them through the debrid service. " +
        "Three free searches every two minutes; a rewarded ad unlocks premium searches for 24 h.",
    onDismiss
)

/**
 * Tapping outside and pressing OK both end in onDismiss, so the caller keeps control of whether
 * the dialog is shown.
 */
@Composable
private fun MessageDialog(title: String, text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(title) },
        text = { Text(text) }
    )
}
