/*
 * Renders the torrent search UI: one card per result, plus the top-level search screen. The screen
 * collects the view model's flows as Compose state and keeps its own remembered flags. It then
 * takes the first match in a fixed chain of early returns: terms, error dialog, downloads, about
 * dialog, sort-order field. If none match, it draws the scaffold with its top bar and content.
 * Setting any flag swaps the whole screen on the next recomposition, and the limit dialog is drawn
 * last so it overlays the scaffold.
 */
package app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrito.app.data.TorrentResult
import kotlinx.coroutines.launch
import l1.TermsScreen
import app.search.viewmodel.SearchField
import app.search.viewmodel.SearchResultsState
import app.search.viewmodel.TorrentSearchViewModel
import app.search.viewmodel.DownloadsScreen
import app.search.viewmodel.ErrorDialog
import app.search.viewmodel.InfoDialog

@Composable
fun TorrentCard(
    torrent: TorrentResult,
    isFavorite: Boolean,
    isCached: Boolean,
    onOpenMagnet: () -> Unit,
    onShareMagnet: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPremiumDownload: () -> Unit,
    canDownload: Boolean
) {
    // Only an exact "DirectDL" source gets the tertiary container colour; every other source keeps
    // the default elevated colours.
    val isDirect = torrent.source == "DirectDL"
    val cardColors = if (isDirect) {
        CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
    } else {
        CardDefaults.elevatedCardColors()
    }

    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = cardColors
    ) {
        // Passes every card argument straight through, so the card itself holds no layout beyond
        // its width and colours.
        TorrentCardContent(
            isDirect = isDirect,
            torrent = torrent,
            onToggleFavorite = onToggleFavorite,
            onShareMagnet = onShareMagnet,
            isFavorite = isFavorite,
            onOpenMagnet = onOpenMagnet,
            canDownload = canDownload,
            onPremiumDownload = onPremiumDownload,
            isCached = isCached
        )
    }
}

@Composable
fun TorrentSearchScreen(
    viewModel: TorrentSearchViewModel = viewModel()
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Each collectAsState subscribes for as long as this composable stays in composition, and any
    // new emission recomposes the screen.
    val termsAccepted by viewModel.termsAccepted.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val searchHistory by viewModel.searchHistory.collectAsState()
    val torrentResults by viewModel.torrentResultsFlow.collectAsState()
    val pendingUnlock by viewModel.pendingUnlockFlow.collectAsState()
    // Express download stays enabled until feature flags are known
    val expressDlAvailable = pendingUnlock?.expressDownloadEnabled ?: true

    val expressBannerDismissed by viewModel.expressBannerDismissed.collectAsState()
    val showSortOrder = remember { mutableStateOf(false) }
    val showError = remember { mutableStateOf(false) }
    val showDownloads = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val selectedSources = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showLimitDialog = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val closeLimitDialog = remember { mutableStateOf(false) }
    // Starts at the time of first composition and survives recompositions because it is
    // remembered.
    val lastSearchTime = remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshSearchLimit(lastSearchTime)
    }

    // Registered before the early returns, so it is active whichever view is showing. It reads
    // searchState directly, and back clears results only while that state is a SearchResultsState.
    BackHandler(enabled = viewModel.searchState.value is SearchResultsState) {
        viewModel.setSearchState(null)
    }

    // Returning here renders nothing below, so the flags and dialogs are unreachable until the
    // terms are accepted.
    if (!termsAccepted) {
        return TermsScreen(onAccept = { viewModel.acceptTerms() })
    }

    // Branch order sets priority: if both showError and showDownloads are true, only the error
    // dialog appears.
    if (showError.value) {
        return ErrorDialog(onDismiss = { showError.value = false })
    }

    if (showDownloads.value) {
        // These flows are collected only inside this branch, so their subscriptions exist only
        // while downloads are shown.
        val downloads by viewModel.downloadsFlow.collectAsState()
        val downloadIds by viewModel.downloadIds.collectAsState()
        // Arguments are positional, so their order must match DownloadsScreen's parameters. Each
        // link callback prefers downloadLink and falls back to magnetLink when it is null.
        return DownloadsScreen(
            downloads,
            downloadIds,
            { showDownloads.value = false },
            { item -> openMagnetLink(context, item.downloadLink ?: item.magnetLink) },
            { item, activity, _, _ ->
                shareText(activity ?: context, item.downloadLink ?: item.magnetLink, item.fileName)
            },
            { viewModel.removeDownload(it) },
            { item -> coroutineScope.launch { viewModel.pollDebridStatus(item.torrentId) } },
            { viewModel.getTorrentFiles(it.torrentId) },
            { viewModel.unlockDirectLink(it) },
            { viewModel.addDownloadId(it) },
            { viewModel.removeDownloadId(it) },
            { viewModel.clearDownloads() },
            viewModel
        )
    }

    if (showAbout.value) {
        return InfoDialog(onDismiss = { showAbout.value = false })
    }

    if (showSortOrder.value) {
        // The search field is reused as the sort-order editor, and clearing it closes the editor
        // rather than resetting the value.
        val sortOrder = viewModel.sortOrder.collectAsState().value
        return SearchField(
            query = sortOrder,
            onValueChange = { viewModel.setSortOrder(it) },
            onClear = { showSortOrder.value = false }
        )
    }

    // Zero content insets stop the scaffold from padding its content for system bars, and the
    // padding lambda argument is unused.
    Scaffold(
        topBar = {
            TorrentSearchTopBar(expressDlAvailable, showLimitDialog, showDownloads, showError, showAbout, showSortOrder)
        },
        bottomBar = {},
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) {
        TorrentSearchContent(
            snackbarHostState,
            viewModel,
            keyboardController,
            pendingUnlock,
            expressBannerDismissed,
            searchHistory,
            favorites,
            context,
            coroutineScope,
            torrentResults,
            expressDlAvailable,
            selectedSources,
            showLimitDialog,
            closeLimitDialog,
            errorMessage
        )
    }

    // Drawn after the scaffold so it sits on top. Because onDismissRequest is empty, back presses
    // and outside taps leave it open, and any closing has to come from the title or text content.
    if (isFlagSet(showLimitDialog)) {
        // The dialog offers no dismiss action of its own
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { LimitDialogTitle(errorMessage, closeLimitDialog) },
            text = { LimitDialogText(errorMessage, closeLimitDialog) }
        )
    }
}

/**
 * Reading value during composition subscribes the caller, so changing the flag recomposes it.
 */
fun isFlagSet(flag: MutableState<Boolean>): Boolean = flag.value
