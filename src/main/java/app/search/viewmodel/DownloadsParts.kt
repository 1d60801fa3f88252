package app.search.viewmodel

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.telrito.app.data.TorrentRepository

/** The local download ids, each with a remove, plus clear all and close. */
@Composable
fun deviceInfoDialog(
    downloadIds: List<String>,
    onDismiss: () -> Unit,
    onClearAllDownloads: () -> Unit,
    onRemoveDownloadId: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Device Info") },
        text = {
            Column {
                if (downloadIds.isEmpty()) Text("No download ids")
                downloadIds.forEach { id ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Download id $id")
                        IconButton(onClick = { onRemoveDownloadId(id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Remove id $id")
                        }
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClearAllDownloads) { Text("Clear all") } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

/**
 * Loads this device's download status into the view model; it is loaded once unless force is set.
 * token is not used by the backend. A failed call leaves the previous status.
 */
suspend fun loadAccount(context: Context, token: String?, viewModel: TorrentSearchViewModel, force: Boolean) {
    if (!force && viewModel.downloadStatus.value != null) return
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return
    runCatching { TorrentRepository().getDownloadStatus(deviceId) }.onSuccess { viewModel.downloadStatus.value = it }
}
