/*
 * Holds the state behind a torrent search screen. Stored preferences are exposed as StateFlows,
 * while the search text, search state and allowance live in Compose mutable states. submitSearch
 * counts each new query against three free searches, or spends a premium search instead, and
 * stamps the time the limit is reached. It then asks TorrentRepository for results and orders them
 * with sortResults. Collectors started in the init blocks react to stored changes: they expire
 * premium searches after a day and the free count 120 s after the stamp, and rerun
 * checkSearchLimit while a query is shown. Debrid methods upload magnets, poll status, cache it
 * and keep a download list in the same preferences, and a companion function shows an ad before
 * calling back.
 */
package app.search.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.provider.Settings

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.RewardedVideoCallbacks
import com.telrito.app.TelriToApp
import com.telrito.app.data.DebridDownload
import com.telrito.app.data.DebridDownloadResponse
import com.telrito.app.data.DebridStatus
import com.telrito.app.data.DebridUploadResponse
import com.telrito.app.data.DownloadStatus
import com.telrito.app.data.FeatureFlags
import com.telrito.app.data.PreferencesManager
import com.telrito.app.data.TorrentFile
import com.telrito.app.data.TorrentRepository
import com.telrito.app.data.TorrentResult
import com.telrito.app.data.dataStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application is at hand for the preferences, the device id and
 * the data store; every coroutine here runs in viewModelScope and ends when the model is cleared.
 */
class TorrentSearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every network call below goes through repository, and every stored read or write goes
     * through preferences.
     */
    private val repository = TorrentRepository()
    private val preferences = PreferencesManager(application)

    // --- PREFERENCE STATES ---

    val termsAccepted = preferences.termsAccepted.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** Set of torrent ids marked as favorite */
    val favorites = preferences.favorites.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** One of: "seeders_desc" (default), "date_desc", "size_desc", "size_asc", "date_asc", "seeders_asc" */
    val sortOrder = preferences.sortOrder.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "seeders_desc")

    /**
     * Until the stored value arrives, these read their defaults (0, empty, false), and
     * checkSearchLimit and submitSearch see those defaults.
     */
    val premiumSearches = preferences.premiumSearches.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    /**
     * Holds each query that was already counted; submitSearch skips counting for queries found
     * here.
     */
    val searchHistory = preferences.searchHistory.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    /**
     * Epoch milliseconds of the last premium unlock; the second init block clears premium searches
     * once 24 hours have passed since it.
     */
    val lastPremiumUnlockTimestamp = preferences.lastPremiumUnlockTimestamp.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    /**
     * Free searches counted since the last reset; at 3 or more, checkSearchLimit blocks searching.
     */
    val freeSearchCount = preferences.freeSearchCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    /**
     * Epoch milliseconds at which the free limit was reached; 0 means no stamp, and submitSearch
     * writes a stamp only while it is 0.
     */
    val lastSearchTimestamp = preferences.lastSearchTimestamp.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    /** True once the user dismissed the express banner */
    val expressBannerDismissed = preferences.expressBannerDismissed.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /** True once the first express download is done */
    val firstExpressDownloadDone = preferences.firstExpressDownloadDone.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // --- FLOW TRIGGERS ---

    /** The feature flags, loaded once; null until they are known. */
    private val _pendingUnlockTrigger = MutableStateFlow<FeatureFlags?>(null)
    val pendingUnlockFlow: StateFlow<FeatureFlags?> = _pendingUnlockTrigger.asStateFlow()

    private val _pendingDownloadTrigger = MutableStateFlow<Any?>(null)
    val pendingDownloadFlow: StateFlow<Any?> = _pendingDownloadTrigger.asStateFlow()

    private val _pendingStatusTrigger = MutableStateFlow<Any?>(null)
    val pendingStatusFlow: StateFlow<Any?> = _pendingStatusTrigger.asStateFlow()

    init {
        viewModelScope.launch {
            // ANDROID_ID identifies this device to the feature flag request.
            val deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
            // runCatching turns any failure of the request into null, so the flow stays null
            // instead of the coroutine failing.
            _pendingUnlockTrigger.value = runCatching { repository.getFeatureFlags(deviceId) }.getOrNull()
        }
        viewModelScope.launch {
            // Collects the stored flow rather than the StateFlow, so it sees the current value
            // first and then every later write.
            preferences.premiumSearches.collect { count ->
                if (count <= 0) {
                    // Zeroes both the premium count and the unlock time once the count reaches
                    // zero or below.
                    preferences.setPremiumStatus(0, 0L)
                    // The limit is recomputed only while a submitted query is on screen, because
                    // in Idle no allowance is shown.
                    if (lastSubmittedQuery.value != null && searchState.value !is SearchUiState.Idle) {
                        checkSearchLimit()
                    }
                }
            }
        }
    }

    // --- UI STATES ---

    val isSearchAllowed = mutableStateOf(true)
    /**
     * Seconds left until searching is allowed again; only checkSearchLimit sets it, and it is 0
     * whenever searching is allowed.
     */
    val cooldownSeconds = mutableStateOf(0L)
    /**
     * The collectors skip the limit check while this is Idle.
     */
    val searchState = mutableStateOf<SearchUiState>(SearchUiState.Idle)

    /** Text field content */
    val searchQuery = mutableStateOf("")
    val query: String get() = searchQuery.value

    /** The last query the user submitted; drives the search limit */
    val lastSubmittedQuery = mutableStateOf<String?>(null)

    /** Torrents found for the last query */
    private val _torrentResults = MutableStateFlow<List<TorrentResult>>(emptyList())
    val torrentResultsFlow: StateFlow<List<TorrentResult>> = _torrentResults.asStateFlow()

    /** Files of the currently opened torrent */
    private val _torrentFiles = MutableStateFlow<List<TorrentFile>>(emptyList())
    val torrentFilesFlow: StateFlow<List<TorrentFile>> = _torrentFiles.asStateFlow()

    // --- INIT ---

    init {
        viewModelScope.launch {
            preferences.lastPremiumUnlockTimestamp.collect { timestamp ->
                val diff = System.currentTimeMillis() - timestamp
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The check runs whenever the
                // stored unlock time is emitted, which includes the first read after the model is
                // created.
                if (diff >= 24 * 60 * 60 * 1000L && premiumSearches.value > 0) {
                    preferences.setPremiumStatus(0, 0L)
                    if (lastSubmittedQuery.value != null && searchState.value !is SearchUiState.Idle) {
                        checkSearchLimit()
                    }
                }
            }
        }
        viewModelScope.launch {
            // Runs on every stored change of the stamp, starting with its current value.
            preferences.lastSearchTimestamp.collect { timestamp ->
                val diff = System.currentTimeMillis() - timestamp
                // The free counter expires 120 s after the last stamped search; 0 is no stamp.
                if (timestamp > 0 && diff >= 120_000L && freeSearchCount.value > 0) {
                    preferences.resetFreeSearchCount()
                }
                // Unlike the premium collector, this one rechecks the limit on every emission, not
                // only after a reset.
                if (lastSubmittedQuery.value != null && searchState.value !is SearchUiState.Idle) {
                    checkSearchLimit()
                }
            }
        }
        viewModelScope.launch {
            preferences.searchHistory.collect { history ->
                if (lastSubmittedQuery.value != null && history.contains(lastSubmittedQuery.value)) {
                    // A query already in the history clears an expired stamp so the next limit hit
                    // can stamp a new start time.
                    preferences.clearExpiredSearchTimestamp()
                    if (searchState.value !is SearchUiState.Idle) {
                        checkSearchLimit()
                    }
                }
            }
        }
        viewModelScope.launch {
            // Any change of the free count reevaluates the allowance, so a reset written by
            // checkSearchLimit shows up again as allowed.
            preferences.freeSearchCount.collect {
                if (lastSubmittedQuery.value != null && searchState.value !is SearchUiState.Idle) {
                    checkSearchLimit()
                }
            }
        }
        viewModelScope.launch {
            // Re-sorts the results already loaded whenever the order changes, so the list updates
            // without a new request.
            sortOrder.collect { order ->
                _torrentResults.value = sortResults(_torrentResults.value, order)
            }
        }
    }

    // --- SEARCH LIMITS ---

    /** Recomputes whether a free search is allowed and how long the cooldown still lasts. */
    private fun checkSearchLimit() {
        val lastQuery = lastSubmittedQuery.value
        // With no submitted query there is nothing to limit, so searching is allowed.
        if (lastQuery.isNullOrEmpty()) {
            isSearchAllowed.value = true
            cooldownSeconds.value = 0
            return
        }

        // These are the cached StateFlow values, not a fresh read of the stored preferences.
        val count = freeSearchCount.value
        val lastTime = lastSearchTimestamp.value
        val now = System.currentTimeMillis()
        val diff = now - lastTime
        val cooldownMs = 120_000L

        // Example: count 3, stamp at 100,000 ms, now at 160,000 ms. diff is 60,000, below 120,000,
        // so the second branch blocks with (120,000 - 60,000) / 1000 = 60 s left. At 220,000 ms
        // the first branch resets the count and allows searching.
        if (lastTime > 0 && diff >= cooldownMs && count > 0) {
            // The reset is written in its own coroutine; the screen values below are set at once
            // without waiting for it.
            viewModelScope.launch { preferences.resetFreeSearchCount() }
            isSearchAllowed.value = true
            cooldownSeconds.value = 0
        } else if (count >= 3) {
            isSearchAllowed.value = false
            cooldownSeconds.value = (cooldownMs - diff) / 1000
        } else {
            isSearchAllowed.value = true
            cooldownSeconds.value = 0
        }
    }

    // --- SEARCH LOGIC ---

    /** null (back from the results) returns to Idle. */
    fun setSearchState(state: SearchUiState?) {
        // Every state change in this class goes through here or sets searchState directly.
        searchState.value = state ?: SearchUiState.Idle
    }

    fun acceptTerms() {
        viewModelScope.launch { preferences.acceptTerms() }
    }

    fun setSortOrder(order: String) {
        viewModelScope.launch { preferences.setSortOrder(order) }
    }

    // --- MAIN SEARCH SUBMISSION ---

    fun submitSearch() {
        // Blank input is ignored, and no state changes.
        if (query.isBlank()) return

        viewModelScope.launch {
            // 1. Check if TOS accepted
            if (!termsAccepted.value) {
                // No request is made without accepted terms; the ApiError state together with the
                // stored query lets the screen react to the refused search.
                searchState.value = SearchUiState.ApiError
                lastSubmittedQuery.value = query
                return@launch
            }

            setSearchState(SearchUiState.Loading)

            // 2. A query seen before does not count against the free searches
            if (!searchHistory.value.contains(query)) {
                // While premium searches remain, one is used and the free counter is reset to 0
                // instead of being increased.
                val newCount = if (premiumSearches.value > 0) { preferences.usePremiumSearch(); 0 } else freeSearchCount.value + 1
                preferences.setFreeSearchCount(newCount)
                // A stamp that is not 0 is kept, so the 120 s cooldown counts from the search that
                // first reached 3.
                if (newCount >= 3 && lastSearchTimestamp.value == 0L) {
                    preferences.setLastSearchTimestamp(System.currentTimeMillis())
                }
                // Adding the query means a repeat of it later is not counted again.
                preferences.addSearchHistory(query)
            }

            // 3. Check search limit
            checkSearchLimit()

            // Set before the request so the collectors see the query while results load.
            lastSubmittedQuery.value = query
            // searchTorrents returns a Result: success sorts the results by the current order, and
            // failure shows its message or a fallback text.
            repository.searchTorrents(query)
                .onSuccess {
                    _torrentResults.value = sortResults(it.results, sortOrder.value)
                    setSearchState(SearchUiState.Success(_torrentResults.value))
                }
                .onFailure { setSearchState(SearchUiState.Error(it.message ?: "Search failed")) }
        }
    }

    // --- TORRENT LIST REFRESH ---

    fun refreshTorrents(context: Context) {
        viewModelScope.launch {
            setSearchState(SearchUiState.Loading)
            // Clears the files of the open torrent so a stale file list does not sit beside the
            // refreshed list.
            _torrentFiles.value = emptyList()

            // Loads every torrent instead of searching, sorted the same way as search results.
            repository.getAllTorrents()
                .onSuccess { all ->
                    _torrentResults.value = sortResults(all, sortOrder.value)
                    searchState.value = SearchUiState.Success(_torrentResults.value)
                }
                .onFailure { searchState.value = SearchUiState.Error(it.message ?: "Failed to load torrents") }
        }
    }

    // --- TORRENT FILES ---

    suspend fun getTorrentFiles(torrentId: String): List<TorrentFile> {
        // A failed Result and a thrown exception both yield an empty list, so callers cannot tell
        // an error from a torrent with no files.
        return try {
            repository.getTorrentFiles(torrentId).getOrNull()?.files ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun fetchTorrentFiles(torrentId: String) {
        // Lets callers that do not suspend load files into torrentFilesFlow.
        viewModelScope.launch { _torrentFiles.value = getTorrentFiles(torrentId) }
    }

    // --- TORRENT ACTIONS ---

    /** Registers a torrent sent to the debrid service; it starts with the "Processing" status. */
    fun addDebridTorrent(torrentId: String, magnetLink: String, fileName: String?, size: Long) {
        viewModelScope.launch {
            // The stored status starts as "Processing"; pollDebridStatus later caches newer
            // statuses.
            preferences.addDebridTorrent(torrentId, magnetLink, "Processing", fileName, size)
        }
    }

    /** Fetches the download link of a debrid torrent; a failed request becomes an unsuccessful response. */
    suspend fun getDebridDownloadLink(torrentId: String): DebridDownloadResponse {
        return repository.getDebridDownloadLink(torrentId)
            .getOrElse { DebridDownloadResponse(false, null, null, it.message) }
    }

    /** Throws if the status request failed. */
    suspend fun getDebridStatus(torrentId: String): DebridStatus {
        return repository.getDebridStatus(torrentId).getOrThrow()
    }

    /** Polls the debrid status of a torrent and fetches its download link once it is ready. */
    suspend fun pollDebridStatus(torrentId: String) {
        // Any exception from the status request or from caching ends in the outer catch, so
        // polling never throws to its caller.
        try {
            val status = getDebridStatus(torrentId)
            val state = status.status.lowercase()
            // States are compared in lower case, so "Ready" and "COMPLETED" also count as
            // finished. A finished torrent without a link needs a second request.
            if ((state == "completed" || state == "ready") && status.downloadLink.isNullOrEmpty()) {
                try {
                    val response = getDebridDownloadLink(torrentId)
                    // A failed link request comes back as a response with a null link, so in that
                    // case the status is cached without a link.
                    cacheDebridStatus(torrentId, status.copy(downloadLink = response.downloadLink))
                    fetchTorrentFiles(torrentId)
                } catch (e: Exception) {
                    cacheDebridStatus(torrentId, status)
                }
                // Returns so the status is not cached a second time below.
                return
            }
            cacheDebridStatus(torrentId, status)
            // Files are fetched only for finished torrents; other states are only cached.
            if (state == "completed" || state == "ready") {
                fetchTorrentFiles(torrentId)
            }
        } catch (e: Exception) {
            // Polling errors are ignored
        }
    }

    /** Marks the first express download as done. */
    fun onDirectDownloadStarted() {
        viewModelScope.launch {
            // Both writes run in order inside one coroutine.
            preferences.markFirstExpressDownloadDone()
            preferences.setSystemToastCount(1)
        }
    }

    /** Persists the latest debrid status of a torrent. */
    fun cacheDebridStatus(torrentId: String, status: DebridStatus) {
        // Runs in its own coroutine, so the write can finish after this returns.
        viewModelScope.launch { preferences.cacheDebridStatus(torrentId, status) }
    }

    // --- DOWNLOADS ---

    /** The stored debrid downloads, re-read on every preferences change. */
    val downloadsFlow = application.dataStore.data.map { preferences.getDebridDownloads() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The local download ids (stored as numbers). */
    val downloadIds = preferences.localDownloadIds.map { ids -> ids.split(',').filter { it.isNotEmpty() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** This device's download status, set by loadAccount. */
    val downloadStatus = MutableStateFlow<DownloadStatus?>(null)

    /**
     * distinct keeps an id that is added again from being stored twice.
     */
    fun addDownloadId(id: String) = editDownloadIds { (it + id).distinct() }

    /**
     * Removes every occurrence of the id.
     */
    fun removeDownloadId(id: String) = editDownloadIds { it - id }

    /**
     * Reads the stored comma-separated list once, applies change and writes it back. Only ids that
     * toLongOrNull can parse are saved; the rest are dropped.
     */
    private fun editDownloadIds(change: (List<String>) -> List<String>) {
        viewModelScope.launch {
            val ids = preferences.localDownloadIds.first().split(',').filter { it.isNotEmpty() }
            preferences.saveLocalDownloadIds(change(ids).mapNotNull { it.toLongOrNull() })
        }
    }

    fun removeDownload(download: DebridDownload) {
        viewModelScope.launch {
            // Drops every stored download with the same torrentId, not only the given entry.
            preferences.saveDebridDownloads(preferences.getDebridDownloads().filter { it.torrentId != download.torrentId })
        }
    }

    /** Clears the debrid downloads and the local download ids. */
    fun clearDownloads() {
        viewModelScope.launch {
            // Both stores are cleared in order within one coroutine.
            preferences.saveDebridDownloads(emptyList())
            preferences.clearLocalDownloadIds()
        }
    }

    // --- DEBRID ---

    suspend fun unlockDirectLink(link: String): String? {
        return try {
            // A failed request, a response without a direct link and an exception all give null.
            repository.unlockLink(link).getOrNull()?.directLink
        } catch (e: Exception) {
            null
        }
    }

    suspend fun uploadTorrentToDebrid(context: Context, magnetLink: String): DebridUploadResponse {
        // A null ANDROID_ID throws here, before any upload is attempted.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)!!
        // A failed upload becomes a response with success false that carries the error message.
        val result = repository.uploadToDebrid(magnetLink, deviceId)
            .getOrElse { DebridUploadResponse(false, null, it.message) }

        if (result.success) {
            // Refresh the list so the newly available torrent appears
            refreshTorrents(context)
        }
        return result
    }

    /** TelriTo results and the other results are sorted separately. */
    private fun sortResults(results: List<TorrentResult>, order: String): List<TorrentResult> {
        // Results whose source is exactly "TelriTo" are kept apart and sorted on their own.
        val telriToPart = results.filter { it.source == "TelriTo" }
        val otherPart   = results.filter { it.source != "TelriTo" }

        // An unknown order leaves each part in its incoming order. Example for "size_asc": [A
        // other 5, B TelriTo 9, C other 2] becomes [B, C, A].
        val sortedTelriTo = when (order) {
            "seeders_desc" -> telriToPart.sortedByDescending { it.seeders }
            "date_desc" -> telriToPart.sortedByDescending { it.date }
            "seeders_asc" -> telriToPart.sortedBy { it.seeders }
            "size_desc" -> telriToPart.sortedByDescending { it.size }
            "size_asc"  -> telriToPart.sortedBy { it.size }
            "date_asc"  -> telriToPart.sortedBy { it.date }
            else        -> telriToPart
        }

        // Uses the same keys as the TelriTo part. sortedBy and sortedByDescending are stable, so
        // results with equal keys keep their incoming order.
        val sortedOther = when (order) {
            "seeders_desc" -> otherPart.sortedByDescending { it.seeders }
            "date_desc" -> otherPart.sortedByDescending { it.date }
            "seeders_asc" -> otherPart.sortedBy { it.seeders }
            "size_desc" -> otherPart.sortedByDescending { it.size }
            "size_asc"  -> otherPart.sortedBy { it.size }
            "date_asc"  -> otherPart.sortedBy { it.date }
            else        -> otherPart
        }

        // TelriTo results always appear first
        return sortedTelriTo + sortedOther
    }

    /**
     * Declared in the companion, so it is called without a view model instance and reads no view
     * model state.
     */
    companion object {

        fun showRewardedAd(
            activity: Activity,
            rewarded: Boolean,
            onAdCompleted: () -> Unit,
            onAdFailed: () -> Unit
        ) {
            // With ads off, onAdCompleted runs at once and nothing is shown.
            if (!TelriToApp.adsEnabled) {
                onAdCompleted(); return
            }
            if (rewarded) {
                // When no rewarded video is loaded, the caller's action goes ahead through
                // onAdCompleted.
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
                    Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                        override fun onRewardedVideoLoaded(isPrecache: Boolean) {}
                        override fun onRewardedVideoFailedToLoad() {
                            onAdFailed()
                        }
                        override fun onRewardedVideoShown() {}
                        override fun onRewardedVideoShowFailed() {
                            onAdFailed()
                        }
                        override fun onRewardedVideoClicked() {}
                        override fun onRewardedVideoFinished(amount: Double, currency: String) {}
                        // Only a video closed after finishing counts as completed; closing early,
                        // a failed load or a failed show all call onAdFailed.
                        override fun onRewardedVideoClosed(finished: Boolean) {
                            if (finished) onAdCompleted() else onAdFailed()
                        }
                        override fun onRewardedVideoExpired() {}
                    })
                } else {
                    onAdCompleted()
                }
            } else {
                // On the interstitial path onAdFailed is never called: a missing ad, a failed show
                // and a close all end in onAdCompleted.
                if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    Appodeal.show(activity, Appodeal.INTERSTITIAL)
                    Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                        override fun onInterstitialLoaded(isPrecache: Boolean) {}
                        override fun onInterstitialFailedToLoad() {}
                        override fun onInterstitialShown() {}
                        override fun onInterstitialShowFailed() {
                            onAdCompleted()
                        }
                        override fun onInterstitialClicked() {}
                        override fun onInterstitialClosed() {
                            onAdCompleted()
                        }
                        override fun onInterstitialExpired() {}
                    })
                } else {
                    onAdCompleted()
                }
            }
        }
    }
}
