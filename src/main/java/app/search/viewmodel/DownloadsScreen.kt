/*
 * Shows a list of debrid downloads with Jetpack Compose and hands removals, refreshes, file
 * lookups and link unlocks back to the caller through callbacks. DownloadsScreen holds the
 * screen-level state (settings dialog flag, snackbar host, coroutine scope), refreshes unfinished
 * downloads and loads the account on entry, and builds one DownloadCard per download. Tapping a
 * ready card fetches its torrent files and opens FilesDialog, whose buttons unlock links through
 * unlockAndAddDownload or share them through an Android chooser. Card messages go to the screen's
 * snackbar, while messages raised inside the dialog go to a snackbar drawn over the dialog.
 * formatBytes turns file sizes into the labels the dialog lists.
 */
package app.search.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telrito.app.data.DebridDownload
import com.telrito.app.data.TorrentFile
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stateless apart from UI flags: the download list and the id list come in as parameters, so the
 * screen changes only when the caller passes new lists or the view model flows emit.
 */
@Composable
fun DownloadsScreen(
    downloads: List<DebridDownload>,
    downloadIds: List<String>,
    onBackClick: () -> Unit,
    onOpenDownload: (DebridDownload) -> Unit,
    onShare: (DebridDownload, Activity?, SnackbarHostState, CoroutineScope) -> Unit,
    onRemoveDownload: (DebridDownload) -> Unit,
    onRefreshStatus: (DebridDownload) -> Unit,
    onGetTorrentFiles: suspend (DebridDownload) -> List<TorrentFile>,
    onUnlockLink: suspend (String) -> String?,
    onAddDownloadId: (String) -> Unit,
    onRemoveDownloadId: (String) -> Unit,
    onClearAllDownloads: () -> Unit,
    viewModel: TorrentSearchViewModel
) {
    // The context serves three purposes: the Android id lookup, the package manager query and the
    // account load below.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val showSettingsDialog = remember { mutableStateOf(false) }
    // A safe cast, so activity is null when the composition's context is not itself an Activity,
    // such as a wrapped context; cards then hide their Share button and onShare receives null.
    val activity = context as? Activity

    // Settings.Secure.getString can return null, hence the nullable type; remember reads it once
    // per time the screen enters composition.
    val androidId: String? = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    // Yields a label such as "Android 14 (API 34)" from the running device's build values.
    val osVersion = remember { "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" }
    val appVersion = remember {
        // versionName may be null, and getPackageInfo may throw, for example when the package is
        // not found; both cases fall back to "Unknown".
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition, over the downloads list
    // as it was then; later list changes do not re-run it.
    LaunchedEffect(Unit) {
        // Refresh status only for non-terminal downloads
        downloads.forEach { download ->
            if (download.status !in listOf("ready", "error")) {
                onRefreshStatus(download)
            }
        }
    }
    
    // collectAsState keeps the screen subscribed while it is composed, so each emission from these
    // flows recomposes it.
    val firstExpressDownloadDone by viewModel.firstExpressDownloadDone.collectAsState()
    
    // Collect pending status and unlock flows from ViewModel
    val pendingStatusUpdates = viewModel.pendingStatusFlow.collectAsState()
    val pendingUnlockUpdates = viewModel.pendingUnlockFlow.collectAsState()

    // Load AllDebrid account info once when entering the Downloads screen
    LaunchedEffect(Unit) {
        // Force refresh on every visit to DownloadsScreen.
        loadAccount(context, token = null, viewModel = viewModel, force = true)
    }

    // The dialog replaces the whole screen rather than overlaying it, so the Scaffold and every
    // card leave composition while it is open, and any remembered card state, such as an open
    // files dialog, is recreated when it closes.
    if (showSettingsDialog.value) {
        deviceInfoDialog(
            downloadIds = downloadIds,
            onDismiss = { showSettingsDialog.value = false },
            onClearAllDownloads = onClearAllDownloads,
            onRemoveDownloadId = onRemoveDownloadId
        )
    } else {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The Scaffold sits inside a Box so that the SnackbarHost declared after it can be
            // placed on top of the content.
            Scaffold(
                topBar = {
                    // Top bar with back button and settings icon
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        MaterialTheme.colorScheme.surface,
                                        MaterialTheme.colorScheme.surfaceVariant
                                    )
                                ),
                                shape = RoundedCornerShape(0.dp)
                            )
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Navigation is left to the caller; the screen itself only invokes
                        // onBackClick.
                        IconButton(onClick = onBackClick) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back to Search",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        // Not an IconButton: the tap target is only this 24dp icon with 6dp
                        // padding inside it, and a tap just flips showSettingsDialog.
                        Icon(
                            Icons.Filled.Settings,
                            contentDescription = "Device Info",
                            modifier = Modifier
                                .size(24.dp)
                                .padding(6.dp)
                                .clickable { showSettingsDialog.value = true },
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The weighted spacer takes the remaining width, pushing the title to the
                        // right edge, after the two icons.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "Downloads",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.surface,
                                MaterialTheme.colorScheme.surfaceVariant
                            )
                        )
                    )
                    .padding(innerPadding)
            ) {
                // Main content
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                        // An empty list always shows a spinner; the screen has no separate "no
                        // downloads" message, so an empty result and a pending load look the same.
                        if (downloads.isEmpty()) {
                            // Loading or empty state
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        } else {
                            // weight(1f) lets the list fill the space left in the column and
                            // scroll inside it instead of measuring to its full height.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                contentPadding = PaddingValues(horizontal = 0.dp)
                            ) {
                                // Items are keyed by torrentId (the debrid service's id), so each card's remembered dialog
                                // and file state follows its download when the list reorders.
                                // Duplicate keys make LazyColumn throw.
                                items(
                                    downloads,
                                    key = { it.torrentId }
                                ) { download ->
                                    DownloadCard(
                                        download = download,
                                        onShare = { onShare(it, activity, snackbarHostState, coroutineScope) },
                                        onOpenDownload = onOpenDownload,
                                        onRemove = { onRemoveDownload(download) },
                                        onGetTorrentFiles = onGetTorrentFiles,
                                        onUnlockLink = onUnlockLink,
                                        onAddDownloadId = onAddDownloadId,
                                        viewModel = viewModel,
                                        activity = activity,
                                        allowUnlock = true,
                                        onShowMessage = { msg ->
                                            coroutineScope.launch { snackbarHostState.showSnackbar(msg) }
                                        }
                                    )
                                }
                                // A trailing 80dp spacer, so the last card can scroll up and away
                                // from the bottom edge.
                                item { Spacer(modifier = Modifier.height(80.dp)) }
                            }
                        }
                    }
                }
            }
            // SnackbarHost overlay at top
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 72.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }
    }
}

/**
 * Derives its look and clickability from the status string, and keeps the files dialog state local
 * to the card, so each card opens and loads its own file list.
 */
@Composable
fun DownloadCard(
    download: DebridDownload,
    onShare: (DebridDownload) -> Unit,
    onOpenDownload: (DebridDownload) -> Unit,
    onRemove: () -> Unit,
    onGetTorrentFiles: suspend (DebridDownload) -> List<TorrentFile>,
    onUnlockLink: suspend (String) -> String?,
    onAddDownloadId: (String) -> Unit,
    viewModel: TorrentSearchViewModel,
    activity: Activity?,
    allowUnlock: Boolean,
    onShowMessage: (String) -> Unit
) {
    // Lowercasing with Locale.ROOT makes the checks below case-insensitive without locale-specific
    // rules, so "Ready" and "READY" both count as ready.
    val status = download.status.lowercase(Locale.ROOT)
    // Statuses in none of these lists, such as "paused", get no flag: neutral colour, no progress
    // bar, no Share button, and no tap action.
    val isReady = status in listOf("ready", "completed")
    val isError = status == "error"
    val isInProgress = status in listOf("downloading", "processing", "queued", "compressing", "uploading")

    // The three pieces of state are remembered per card, so a card's files and dialog survive
    // recomposition but are lost when the card leaves composition.
    val showFilesDialog = remember { mutableStateOf(false) }
    val files = remember { mutableStateOf(emptyList<TorrentFile>()) }
    val isLoadingFiles = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // The dialog is composed from inside the card, so it stays open only while this card is
    // composed.
    if (showFilesDialog.value) {
        // The dialog keeps its own snackbar host so messages show above it
        val dialogSnackbarHostState = remember { SnackbarHostState() }
        // Wraps the dialog's snackbar so unlock results appear inside the dialog rather than on
        // the screen behind it.
        val showDialogMessage: (String) -> Unit = { msg ->
            coroutineScope.launch { dialogSnackbarHostState.showSnackbar(msg) }
        }
        // The torrent name falls back to "Download" when fileName is null, matching the card
        // title.
        FilesDialog(
            torrentName = download.fileName ?: "Download",
            files = files.value,
            isLoading = isLoadingFiles.value,
            snackbarHostState = dialogSnackbarHostState,
            onDismiss = { showFilesDialog.value = false },
            onDownloadFile = { file ->
                if (allowUnlock) {
                    // Each tap starts its own unlock; the card's torrentId, not the file's, is
                    // what gets passed on if the unlock succeeds.
                    unlockAndAddDownload(
                        context, file.link, file.name, download.torrentId, download.fileName,
                        onUnlockLink, onAddDownloadId, showDialogMessage
                    )
                }
            },
            onDownloadAll = {
                if (allowUnlock) {
                    // Reads files.value at click time and starts one independent unlock per file,
                    // so the unlocks run concurrently and each queues its own snackbar; with an
                    // empty or still-loading list nothing happens.
                    files.value.forEach { file ->
                        unlockAndAddDownload(
                            context, file.link, file.name, download.torrentId, download.fileName,
                            onUnlockLink, onAddDownloadId, showDialogMessage
                        )
                    }
                }
            },
            onShareFile = { file ->
                coroutineScope.launch {
                    // Runs on the card's scope, so leaving the card cancels a pending unlock; a
                    // null result ends the share silently, with no message.
                    val link = onUnlockLink(file.link) ?: return@launch
                    // A plain-text send intent whose body is the unlocked link, offered through a
                    // chooser titled with the file name.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context
                    // that is not an Activity; with the flag the call works for either kind of
                    // context.
                    context.startActivity(
                        Intent.createChooser(intent, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        )
    }

    // Only finished downloads open the file list
    val clickModifier = if (isReady) {
        // Opens the dialog and sets the loading flag before the fetch starts, so the dialog shows
        // its spinner at once rather than an empty list.
        Modifier.clickable {
            showFilesDialog.value = true
            isLoadingFiles.value = true
            coroutineScope.launch {
                try {
                    // onGetTorrentFiles is suspending, so this waits for the file list without
                    // blocking the UI thread.
                    files.value = onGetTorrentFiles(download)
                } catch (e: Exception) {
                    // Failures go to the screen's snackbar through onShowMessage, not to the
                    // dialog's own snackbar.
                    onShowMessage(e.message ?: "Failed to load files")
                } finally {
                    // finally clears the spinner on both success and failure; if the card leaves
                    // composition, cancelling the scope still runs this block.
                    isLoadingFiles.value = false
                }
            }
        }
    } else {
        // Non-ready cards get an empty modifier, so tapping them does nothing.
        Modifier
    }

    // then(clickModifier) adds the click handling after fillMaxWidth, so the whole card width is
    // tappable.
    ElevatedCard(modifier = Modifier.fillMaxWidth().then(clickModifier)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = download.fileName ?: "Download",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Shows the status as received, not the lowercased copy used for the checks.
            Text(
                text = download.status,
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    // Error is checked first, but because the three flags come from disjoint
                    // status sets, the order only matters for readability.
                    isError -> MaterialTheme.colorScheme.error
                    isReady -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            // An indeterminate bar: the card has no progress value, only the fact that the
            // download is still moving.
            if (isInProgress) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Share needs both a ready download and an Activity, because the screen's onShare
                // is given the activity.
                if (isReady && activity != null) {
                    IconButton(onClick = { onShare(download) }) {
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                }
                // Remove is shown for every status, including in-progress and error.
                IconButton(onClick = onRemove) {
                    Icon(Icons.Filled.Delete, contentDescription = "Remove")
                }
            }
        }
    }
}

/**
 * The AlertDialog overload that takes a content lambda is marked experimental in Material 3, hence
 * the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesDialog(
    torrentName: String,
    files: List<TorrentFile>,
    isLoading: Boolean,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit,
    onDownloadFile: (TorrentFile) -> Unit,
    onDownloadAll: () -> Unit,
    onShareFile: (TorrentFile) -> Unit
) {
    // fillMaxHeight(0.8f) caps the dialog at 80% of the available height, so the weighted list
    // below has a bounded height to fill.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxHeight(0.8f)
    ) {
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp
        ) {
            Box {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Spinner and list both use weight(1f), so the button row keeps its place at
                    // the bottom in either state.
                    if (isLoading) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Items have no key, so Compose tracks rows by position.
                            items(files) { file ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = file.name,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // Sizes go through formatBytes, e.g. 1,572,864 bytes shows
                                        // as "1.50 MB".
                                        Text(
                                            text = formatBytes(file.size),
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    // The dialog only reports the tapped file; whether anything is
                                    // unlocked depends on the caller, as DownloadCard ignores taps
                                    // when allowUnlock is false.
                                    TextButton(onClick = { onDownloadFile(file) }) {
                                        Text("Download")
                                    }
                                    IconButton(onClick = { onShareFile(file) }) {
                                        Icon(Icons.Filled.Share, contentDescription = "Share")
                                    }
                                }
                            }
                        }
                    }
                    // The button row stays visible while files load, so Download all can be
                    // pressed before the list arrives.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TextButton(onClick = onDownloadAll) {
                            Text("Download all")
                        }
                        TextButton(onClick = onDismiss) {
                            Text("Close")
                        }
                    }
                }
                // Declared after the Column inside the Box, so snackbars draw on top of the dialog
                // content at its top edge.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }
    }
}

/**
 * Only whether the unlock returns null decides the outcome; on success the torrent id, if present,
 * is passed to onAddDownloadId and a confirmation is shown, and with a null id the confirmation
 * still appears.
 */
fun unlockAndAddDownload(
    context: Context,
    alldebridLink: String,
    fileName: String,
    torrentId: String?,
    torrentName: String?,
    onUnlock: suspend (String) -> String?,
    onAddDownloadId: (String) -> Unit,
    onShowMessage: (String) -> Unit
) {
    // A new scope on the IO dispatcher, independent of any composition, so the unlock continues
    // after the dialog or card is gone.
    CoroutineScope(Dispatchers.IO).launch {
        val unlocked = onUnlock(alldebridLink)
        // Switches to the main dispatcher before calling back, because the callbacks touch Compose
        // state and snackbars.
        withContext(Dispatchers.Main) {
            if (unlocked == null) {
                onShowMessage("Could not unlock $fileName")
            } else {
                // let passes the non-null id straight to the callback; a null id skips it.
                torrentId?.let(onAddDownloadId)
                onShowMessage("Added $fileName")
            }
        }
    }
}

/**
 * Uses binary units: each threshold is a power of 1024, and every unit above bytes is shown with
 * two decimals.
 */
fun formatBytes(bytes: Long): String =
    when {
        // Covers 0 to 1023 and any negative value, e.g. 512 gives "512 B".
        bytes < 1024L -> "$bytes B"
        // 1048576 is 1024², e.g. 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.50 KB";
        // String.format uses the default locale, so the decimal separator may be a comma.
        bytes < 1048576L -> String.format("%.2f KB", bytes / 1024.0)
        // 1073741824 is 1024³; values from there upward, e.g. 2147483648 bytes, fall through to GB
        // and give "2.00 GB".
        bytes < 1073741824L -> String.format("%.2f MB", bytes / 1048576.0)
        else -> String.format("%.2f GB", bytes / 1073741824.0)
    }
