/*
 * Builds the torrent search screen in Compose: a top bar whose buttons only raise flags, a body
 * that renders the view model's search state, result cards with their actions, and the parts of
 * the limit dialog. The flags are MutableState objects passed in by the caller; the limit dialog
 * closes through closeLimitDialog, which the body's effect turns into hiding it and clearing
 * errorMessage. Every search goes through one submit lambda that checks the free limit and premium
 * count first. A premium download either unlocks a direct link or runs a rewarded ad, uploads to
 * the debrid service and polls the downloads flow.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.search.viewmodel.SearchField
import app.search.viewmodel.SearchUiState
import app.search.viewmodel.TorrentSearchViewModel
import app.search.viewmodel.formatBytes
import com.telrito.app.R
import com.telrito.app.data.FeatureFlags
import com.telrito.app.data.PreferencesManager
import com.telrito.app.data.TorrentResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Each action raises its flag: limit dialog, downloads, error help, about, sort order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TorrentSearchTopBar(
    expressDlAvailable: Boolean,
    showLimitDialog: MutableState<Boolean>,
    showDownloads: MutableState<Boolean>,
    showError: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showSortOrder: MutableState<Boolean>
) {
    // Zero window insets means the bar adds no system-bar padding of its own. The star is a plain
    // icon, not a button, and shows only when express download is available.
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        windowInsets = WindowInsets(0, 0, 0, 0),
        actions = {
            if (expressDlAvailable) Icon(Icons.Filled.Star, contentDescription = "Express download available")
            IconButton(onClick = { showSortOrder.value = true }) { Icon(Icons.Filled.Menu, contentDescription = "Sort order") }
            IconButton(onClick = { showLimitDialog.value = true }) { Icon(Icons.Filled.Lock, contentDescription = "Search limit") }
            IconButton(onClick = { showDownloads.value = true }) { Icon(Icons.Filled.List, contentDescription = "Downloads") }
            IconButton(onClick = { showError.value = true }) { Icon(Icons.Filled.Warning, contentDescription = "Help") }
            IconButton(onClick = { showAbout.value = true }) { Icon(Icons.Filled.Info, contentDescription = "About") }
        }
    )
}

/**
 * The search screen's body. The limit dialog's buttons raise closeLimitDialog to close it, as only
 * this content holds showLimitDialog; errorMessage is the dialog's message.
 */
@Composable
fun TorrentSearchContent(
    snackbarHostState: SnackbarHostState,
    viewModel: TorrentSearchViewModel,
    keyboardController: SoftwareKeyboardController?,
    pendingUnlock: FeatureFlags?,
    expressBannerDismissed: Boolean,
    searchHistory: Set<String>,
    favorites: Set<String>,
    context: Context,
    coroutineScope: CoroutineScope,
    torrentResults: List<TorrentResult>,
    expressDlAvailable: Boolean,
    selectedSources: MutableState<Set<String>>,
    showLimitDialog: MutableState<Boolean>,
    closeLimitDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Keyed on context, so one PreferencesManager is reused across recompositions and a new one is
    // made only when context changes; the favourite, banner and history actions below all write
    // through it.
    val preferences = remember(context) { PreferencesManager(context) }
    // Collected so that checkSearchLimit and submitSearch read the stored values
    val freeCount by viewModel.freeSearchCount.collectAsState()
    // premium is the number of premium searches left; submit reads it to let a search through
    // during the cooldown, and the status line shows it.
    val premium by viewModel.premiumSearches.collectAsState()
    viewModel.lastSearchTimestamp.collectAsState()
    // The debrid downloads list; a card counts as cached when any entry has the same magnet link.
    val downloads by viewModel.downloadsFlow.collectAsState()
    // status is null until the download status has loaded; the card's canDownload test treats null
    // as allowed, since only an explicit false hides the download button.
    val status by viewModel.downloadStatus.collectAsState()

    // The effect restarts whenever closeLimitDialog changes. On true it hides the dialog, clears
    // the message and sets the flag back to false, which restarts the effect once more with
    // nothing to do; without that reset a second close request would not change the key and would
    // be missed.
    LaunchedEffect(closeLimitDialog.value) {
        if (closeLimitDialog.value) {
            showLimitDialog.value = false
            closeLimitDialog.value = false
            errorMessage.value = null
        }
    }
    // Hides the keyboard first, then either opens the limit dialog or calls submitSearch. Example:
    // with isSearchAllowed false and premium 0, errorMessage gets the cooldown text and the dialog
    // opens; with premium 2 the search runs.
    val submit = {
        keyboardController?.hide()
        // New searches are blocked while the cooldown runs, unless premium searches remain
        if (!viewModel.isSearchAllowed.value && premium <= 0) {
            // The text is built once from the cooldown seconds at the moment of the tap, so it
            // does not count down while the dialog stays open.
            errorMessage.value = "Free search limit reached. Try again in ${viewModel.cooldownSeconds.value} s."
            showLimitDialog.value = true
        } else viewModel.submitSearch()
    }

    // The Box lets the snackbar host sit over the scrolling column, aligned to the bottom, instead
    // of scrolling with it.
    Box(Modifier.fillMaxSize().padding(top = 64.dp)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field edits viewModel.searchQuery directly; clearing only sets it to an
                // empty string and leaves the search state and results as they are.
                SearchField(viewModel.searchQuery.value, { viewModel.searchQuery.value = it }, { viewModel.searchQuery.value = "" }, Modifier.weight(1f))
                Button(onClick = submit, Modifier.padding(start = 8.dp)) { Text("Search") }
            }
            // The 3 is fixed text matching the free searches the dialogs describe; freeCount is
            // the view model's count.
            Text("Free searches used: $freeCount/3 · Premium searches: $premium", style = MaterialTheme.typography.bodySmall)
            // Dismiss writes through preferences in a coroutine; the banner stays until the caller
            // passes expressBannerDismissed as true.
            if (expressDlAvailable && !expressBannerDismissed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Express download: get any result at full speed through the debrid service.", Modifier.weight(1f))
                    TextButton(onClick = { coroutineScope.launch { preferences.dismissExpressBanner() } }) { Text("Dismiss") }
                }
            }
            // The state is read into a local so the smart cast to Error can reach its message;
            // Success is not read for its results, which come from torrentResults instead.
            when (val state = viewModel.searchState.value) {
                SearchUiState.Loading -> CircularProgressIndicator()
                SearchUiState.ApiError -> Text("Accept the terms to search.")
                is SearchUiState.Error -> Text("Search failed: ${state.message}", color = MaterialTheme.colorScheme.error)
                SearchUiState.Idle -> {
                    // Each past query becomes a button that sets the query and calls submit, so
                    // history searches pass the same limit check as typed ones.
                    searchHistory.forEach { past ->
                        TextButton(onClick = { viewModel.searchQuery.value = past; submit() }) { Text(past) }
                    }
                    // Clear history only writes through preferences; the buttons go once the
                    // caller passes an empty searchHistory.
                    if (searchHistory.isNotEmpty()) {
                        TextButton(onClick = { coroutineScope.launch { preferences.clearSearchHistory() } }) { Text("Clear history") }
                    }
                }
                is SearchUiState.Success -> {
                    // Tapping sources narrows the results to them; none selected shows all
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One chip per distinct source name, in the order each first appears in
                        // the results. Example: results from A, B, A give chips A and B.
                        torrentResults.map { it.source }.distinct().forEach { source ->
                            val on = source in selectedSources.value
                            // A new set is assigned back rather than changed in place, so the
                            // state sees a new value and the list recomposes.
                            FilterChip(on, { selectedSources.value = if (on) selectedSources.value - source else selectedSources.value + source }, { Text(source) })
                        }
                    }
                    // Checks torrentResults before the source filter below is applied.
                    if (torrentResults.isEmpty()) Text("No results")
                    // Example: with {A} selected and results from A and B, only the A results
                    // show; with nothing selected, all of them do.
                    torrentResults.filter { selectedSources.value.isEmpty() || it.source in selectedSources.value }.forEach { torrent ->
                        val favorite = torrent.magnetLink in favorites
                        // isCached compares magnet links with the downloads list, so a torrent
                        // already added shows In downloads in place of the download button.
                        TorrentCard(
                            torrent = torrent,
                            isFavorite = favorite,
                            isCached = downloads.any { it.magnetLink == torrent.magnetLink },
                            onOpenMagnet = { openMagnetLink(context, torrent.magnetLink) },
                            onShareMagnet = { shareText(context, torrent.magnetLink, torrent.name) },
                            onToggleFavorite = {
                                coroutineScope.launch {
                                    // favorite is this composition's value; the tap removes or
                                    // adds by it, and the icon changes once the caller passes a
                                    // new favorites set.
                                    if (favorite) preferences.removeFavorite(torrent.magnetLink) else preferences.addFavorite(torrent.magnetLink)
                                }
                            },
                            onPremiumDownload = { premiumDownload(torrent, context, viewModel, coroutineScope, snackbarHostState) },
                            canDownload = expressDlAvailable && status?.canDownload != false
                        )
                    }
                }
            }
        }
        // Declared after the column, so the Box draws it on top.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * A direct result is unlocked and opened; any other goes through the rewarded ad, the upload to the
 * debrid service and the downloads list, and is polled until it is ready with its link (or failed).
 */
private fun premiumDownload(
    torrent: TorrentResult,
    context: Context,
    viewModel: TorrentSearchViewModel,
    scope: CoroutineScope,
    host: SnackbarHostState
) {
    // Each snackbar is shown in its own coroutine, so callers inside a coroutine don't wait for it
    // to be dismissed.
    val say = { msg: String -> scope.launch { host.showSnackbar(msg) } }
    // Only a source named exactly DirectDL skips the ad; its magnetLink value goes to
    // unlockDirectLink, and a null result means the unlock failed.
    if (torrent.source == "DirectDL") {
        scope.launch {
            val link = viewModel.unlockDirectLink(torrent.magnetLink)
            if (link == null) say("Could not unlock ${torrent.name}") else {
                // Runs only when unlocking gave a link, and before that link is opened.
                viewModel.onDirectDownloadStarted()
                openMagnetLink(context, link)
            }
        }
        return
    }
    // context must be an Activity here, as the rewarded ad takes one; the as cast throws
    // ClassCastException otherwise.
    TorrentSearchViewModel.showRewardedAd(context as Activity, true, onAdCompleted = {
        scope.launch {
            // The id is read into a local so the null check below smart-casts it.
            val upload = viewModel.uploadTorrentToDebrid(context, torrent.magnetLink)
            val id = upload.id
            // A failed upload or a missing id ends here with the upload's message, or Upload
            // failed when it has none.
            if (!upload.success || id == null) {
                say(upload.message ?: "Upload failed")
                return@launch
            }
            // The entry is added before polling; the loop below looks it up in downloadsFlow by
            // this id.
            viewModel.addDebridTorrent(id, torrent.magnetLink, torrent.name, torrent.size)
            say("Added to downloads: ${torrent.name}")
            // Polls once a second, with no count limit, until the entry leaves the list, reports
            // error, or is ready or completed with a download link; the loop runs in scope, so
            // cancelling that scope ends it.
            while (true) {
                delay(1000)
                viewModel.pollDebridStatus(id)
                // An entry no longer in the downloads list ends polling.
                val d = viewModel.downloadsFlow.value.find { it.torrentId == id } ?: break
                val s = d.status.lowercase()
                // && binds tighter than ||, so this reads: error, or ready or completed with a
                // link. Example: Ready with a null link keeps polling; ERROR stops at once, as the
                // status is lowercased first.
                if (s == "error" || (s == "ready" || s == "completed") && d.downloadLink != null) break
            }
        }
    }, onAdFailed = { say("Watch the ad to the end to download") })
}

/**
 * isDirect only picks the download button's label; whether the button shows at all comes from
 * isCached and canDownload.
 */
@Composable
fun TorrentCardContent(
    isDirect: Boolean,
    torrent: TorrentResult,
    onToggleFavorite: () -> Unit,
    onShareMagnet: () -> Unit,
    isFavorite: Boolean,
    onOpenMagnet: () -> Unit,
    canDownload: Boolean,
    onPremiumDownload: () -> Unit,
    isCached: Boolean
) {
    Column(Modifier.padding(12.dp)) {
        Text(torrent.name, style = MaterialTheme.typography.titleMedium)
        // Only the size is formatted, through formatBytes; source, seeders and date are shown as
        // given.
        Text("${torrent.source} · ${torrent.seeders} seeders · ${formatBytes(torrent.size)} · ${torrent.date}",
            style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenMagnet) { Icon(Icons.Filled.PlayArrow, contentDescription = "Open magnet") }
            IconButton(onClick = onShareMagnet) { Icon(Icons.Filled.Share, contentDescription = "Share magnet") }
            IconButton(onClick = onToggleFavorite) {
                Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "Remove favorite" else "Add favorite")
            }
            // Being in downloads wins over the download button; with neither, the row has just the
            // three icons.
            if (isCached) Text("In downloads")
            else if (canDownload) TextButton(onClick = onPremiumDownload) { Text(if (isDirect) "Direct download" else "Express download") }
        }
    }
}

/**
 * Only errorMessage decides the title: any message, including the failed-ad text, gives Search
 * limit reached; closeLimitDialog is not read.
 */
@Composable
fun LimitDialogTitle(errorMessage: MutableState<String?>, closeLimitDialog: MutableState<Boolean>) {
    Text(if (errorMessage.value != null) "Search limit reached" else "Search limit")
}

/** The limit dialog's text and its buttons: close, and unlock premium searches through a rewarded ad. */
@Composable
fun LimitDialogText(errorMessage: MutableState<String?>, closeLimitDialog: MutableState<Boolean>) {
    // Inside the dialog LocalContext is the dialog's wrapper; the ad needs the activity
    val context = LocalActivity.current!!
    // The scope belongs to this composable; if the dialog leaves the composition before the ad
    // completes, the unlock coroutine is cancelled or never starts.
    val scope = rememberCoroutineScope()
    Column {
        // Shows the limit text set by submit or the failed-ad text when either is set, otherwise
        // the general rule.
        Text(errorMessage.value ?: "Three free searches every two minutes.")
        Text("Watch an ad to unlock 5 premium searches for 24 h.")
        Row {
            TextButton(onClick = { closeLimitDialog.value = true }) { Text("Close") }
            TextButton(onClick = {
                TorrentSearchViewModel.showRewardedAd(context, true, onAdCompleted = {
                    scope.launch {
                        // Both writes finish in order before the close is requested, so if either
                        // throws the dialog stays open.
                        val preferences = PreferencesManager(context)
                        preferences.unlockPremiumSearches()
                        preferences.setLastPremiumUnlockTimestamp()
                        closeLimitDialog.value = true
                    }
                }, onAdFailed = { errorMessage.value = "Watch the ad to the end to unlock premium searches." })
            }) { Text("Unlock premium") }
        }
    }
}

/** Stamps the time the search limit was last refreshed, on each entry into the screen. */
fun refreshSearchLimit(lastSearchTime: MutableState<Long>) {
    // Wall-clock milliseconds, so a change of the device clock shifts the stamp.
    lastSearchTime.value = System.currentTimeMillis()
}

/** Opens a magnet (or any) link in the app that handles it. */
fun openMagnetLink(context: Context, magnet: String) {
    // NEW_TASK lets a non-activity context start the viewer; a link no installed app handles
    // raises ActivityNotFoundException, shown as a toast.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(magnet)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No app can open this link", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Shares text through the system chooser; title is the chooser's heading and may be null.
 */
fun shareText(context: Context, text: String, title: String?) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The flag goes on the chooser intent, the one actually started, so a non-activity context can
    // start it.
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
