/*
 * Persists the app's settings, counters, favorites, search history and download records in a
 * single Preferences DataStore. Each setting is a typed key, read through a Flow that supplies a
 * default when the key is absent, and written through a suspend function that runs one `edit`
 * transaction. Debrid download records are flattened into one delimited string by
 * `saveDebridDownloads` and parsed back by `getDebridDownloads`. `addDebridTorrent` and
 * `cacheDebridStatus` update that list by reading it, changing it and saving it again. Local
 * download IDs are kept as a comma-joined string.
 */
package com.telrito.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.telrito.app.TelriToApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore singleton for the context
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "ghost_route_prefs")

class PreferencesManager(private val context: Context) {

    // Each key pairs a stored name with a value type. Renaming a key string leaves values saved
    // under the old name unread, and the matching flow then falls back to its default.
    private val TERMS_ACCEPTED = booleanPreferencesKey("terms_accepted")
    private val FAVORITES = stringSetPreferencesKey("favorites")
    private val SORT_ORDER = stringPreferencesKey("sort_order")
    private val PREMIUM_SEARCHES = intPreferencesKey("premium_searches")
    private val SEARCH_HISTORY = stringSetPreferencesKey("search_history")
    private val FREE_SEARCH_COUNT = intPreferencesKey("free_search_count")
    private val LAST_SEARCH_TIMESTAMP = longPreferencesKey("last_search_timestamp")
    // Timestamp dei premium unlock
    private val LAST_PREMIUM_UNLOCK_TIMESTAMP = longPreferencesKey("last_premium_unlock_timestamp")

    // DebridDownload persistence
    private val DEBRID_DOWNLOADS = stringPreferencesKey("debrid_downloads")
    private val LOCAL_DOWNLOAD_IDS = stringPreferencesKey("local_download_ids") // track local download IDs
    private val EXPRESS_BANNER_DISMISSED = booleanPreferencesKey("express_banner_dismissed") // track se banner è stato dismissed
    private val FIRST_EXPRESS_DOWNLOAD_DONE = booleanPreferencesKey("first_express_download_done") // first Express download done
    private val SYSTEM_TOAST_COUNT = intPreferencesKey("system_toast_count")

    // These flows are each derived from `dataStore.data`, so a collector receives a new value
    // after any edit to the store, not only to its own key. A missing key yields false, an empty
    // set, 0 or 0L.
    val termsAccepted = context.dataStore.data.map { preferences ->
        preferences[TERMS_ACCEPTED] ?: false
    }

    val favorites = context.dataStore.data.map { preferences ->
        preferences[FAVORITES] ?: emptySet()
    }

    // "PUBLISH_DATE" is returned until `setSortOrder` stores something else; the stored value is
    // not checked against any list.
    val sortOrder = context.dataStore.data.map { preferences ->
        preferences[SORT_ORDER] ?: "PUBLISH_DATE"
    }

    val premiumSearches = context.dataStore.data.map { preferences ->
        preferences[PREMIUM_SEARCHES] ?: 0
    }

    val searchHistory = context.dataStore.data.map { preferences ->
        preferences[SEARCH_HISTORY] ?: emptySet()
    }

    val freeSearchCount = context.dataStore.data.map { preferences ->
        preferences[FREE_SEARCH_COUNT] ?: 0
    }

    val lastSearchTimestamp = context.dataStore.data.map { preferences ->
        preferences[LAST_SEARCH_TIMESTAMP] ?: 0L
    }

    // Timestamp dell'ultimo premium unlock
    val lastPremiumUnlockTimestamp = context.dataStore.data.map { preferences ->
        preferences[LAST_PREMIUM_UNLOCK_TIMESTAMP] ?: 0L
    }

    // Express banner dismissed flag
    val expressBannerDismissed = context.dataStore.data.map { preferences ->
        preferences[EXPRESS_BANNER_DISMISSED] ?: false
    }

    // First Express download flag
    val firstExpressDownloadDone = context.dataStore.data.map { preferences ->
        preferences[FIRST_EXPRESS_DOWNLOAD_DONE] ?: false
    }

    suspend fun acceptTerms() {
        context.dataStore.edit { preferences ->
            preferences[TERMS_ACCEPTED] = true
        }
    }

    // The set makes adding an existing link and removing an absent one no-ops. Reading and writing
    // happen inside one `edit`, so concurrent calls do not lose each other's changes.
    suspend fun addFavorite(magnetLink: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[FAVORITES] ?: emptySet()
            preferences[FAVORITES] = current + magnetLink
        }
    }

    suspend fun removeFavorite(magnetLink: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[FAVORITES] ?: emptySet()
            preferences[FAVORITES] = current - magnetLink
        }
    }

    suspend fun setSortOrder(order: String) {
        context.dataStore.edit { preferences ->
            preferences[SORT_ORDER] = order
        }
    }

    // Adds to whatever balance is stored. For example, a balance of 3 with the default amount
    // becomes 8.
    suspend fun unlockPremiumSearches(amount: Int = 5) {
        context.dataStore.edit { preferences ->
            val current = preferences[PREMIUM_SEARCHES] ?: 0
            preferences[PREMIUM_SEARCHES] = current + amount
        }
    }

    // Decrements only when `TelriToApp.isPremiumAvailable` is true and the balance is above zero,
    // so the stored count never drops below 0 through this call.
    suspend fun usePremiumSearch() {
        if (TelriToApp.isPremiumAvailable) {
            context.dataStore.edit { preferences ->
                val current = preferences[PREMIUM_SEARCHES] ?: 0
                if (current > 0) {
                    preferences[PREMIUM_SEARCHES] = current - 1
                }
            }
        }
    }

    suspend fun addSearchHistory(query: String) {
        context.dataStore.edit { preferences ->
            val current = preferences[SEARCH_HISTORY] ?: emptySet()
            // The new query is placed first, and any earlier copy of it is dropped by set union;
            // the result is then cut to 10 entries. With ten stored entries a..j, adding "k" gives
            // k,a..i and drops j. Adding "c" gives c,a,b,d..j instead.
            val updated = (setOf(query) + current).take(10).toSet()
            preferences[SEARCH_HISTORY] = updated
        }
    }

    suspend fun clearSearchHistory() {
        context.dataStore.edit { preferences ->
            preferences[SEARCH_HISTORY] = emptySet()
        }
    }

    suspend fun resetFreeSearchCount() {
        context.dataStore.edit { preferences ->
            preferences[FREE_SEARCH_COUNT] = 0
        }
    }

    suspend fun setFreeSearchCount(count: Int) {
        context.dataStore.edit { preferences ->
            preferences[FREE_SEARCH_COUNT] = count
        }
    }

    suspend fun setLastSearchTimestamp(timestamp: Long) {
        context.dataStore.edit { preferences ->
            preferences[LAST_SEARCH_TIMESTAMP] = timestamp
        }
    }

    /** Clears the search timestamp once its 120 s cooldown is over; read and write in one edit. */
    suspend fun clearExpiredSearchTimestamp() {
        // For example, a stored time of 1_000_000 is kept at a current time of 1_119_999 and reset
        // at 1_120_000. A stored 0 always counts as expired and is written as 0 again.
        context.dataStore.edit { preferences ->
            if (System.currentTimeMillis() - (preferences[LAST_SEARCH_TIMESTAMP] ?: 0L) >= 120_000L) {
                preferences[LAST_SEARCH_TIMESTAMP] = 0L
            }
        }
    }

    // Writing the balance and the unlock time in one transaction means readers never see one
    // updated without the other.
    suspend fun setPremiumStatus(count: Int, unlockTimestamp: Long) {
        context.dataStore.edit { preferences ->
            preferences[PREMIUM_SEARCHES] = count
            preferences[LAST_PREMIUM_UNLOCK_TIMESTAMP] = unlockTimestamp
        }
    }

    suspend fun setSystemToastCount(count: Int) {
        context.dataStore.edit { preferences ->
            preferences[SYSTEM_TOAST_COUNT] = count
        }
    }

    // The count and the timestamp change together, and that timestamp is the one
    // `clearExpiredSearchTimestamp` measures its 120 s from.
    suspend fun incrementFreeSearchCount() {
        context.dataStore.edit { preferences ->
            val current = preferences[FREE_SEARCH_COUNT] ?: 0
            preferences[FREE_SEARCH_COUNT] = current + 1
            preferences[LAST_SEARCH_TIMESTAMP] = System.currentTimeMillis()
        }
    }

    // Salva timestamp quando unlock premium
    suspend fun setLastPremiumUnlockTimestamp() {
        context.dataStore.edit { preferences ->
            preferences[LAST_PREMIUM_UNLOCK_TIMESTAMP] = System.currentTimeMillis()
        }
    }

    // DebridDownload persistence methods
    suspend fun saveDebridDownloads(downloads: List<DebridDownload>) {
        // Serialize as a simple delimited string (values are not escaped)
        val serialized = downloads.joinToString("||||") { d ->
            buildString {
                // The order of fields here defines the index layout that `getDebridDownloads`
                // reads back (0 torrentId through 9 addedAt, 10 shareLinks, 11 isGeneratingLinks).
                // Null strings are written as empty and restored as null.
                append(d.torrentId).append("::")
                append(d.magnetLink).append("::")
                append(d.fileName ?: "").append("::")
                append(d.fileSize).append("::")
                append(d.status).append("::")
                append(d.progress).append("::")
                append(d.downloadSpeed).append("::")
                append(d.downloadLink ?: "").append("::")
                append(d.error ?: "").append("::")
                append(d.addedAt).append("::")
                // Serialize shareLinks as "filename==fileId;;filename==fileId;;..."
                append(d.shareLinks.entries.joinToString(";;") { (name, id) ->
                    "$name==$id"
                }).append("::")
                // Salva isGeneratingLinks
                append(d.isGeneratingLinks)
            }
        }
        // The whole list replaces the stored string. Saving an empty list stores an empty string,
        // which reads back as an empty list.
        context.dataStore.edit { preferences ->
            preferences[DEBRID_DOWNLOADS] = serialized
        }
    }

    // The stored string is read once via `first()`, not observed.
    suspend fun getDebridDownloads(): List<DebridDownload> {
        val raw = context.dataStore.data.map { preferences ->
            preferences[DEBRID_DOWNLOADS] ?: ""
        }.first()
        if (raw.isEmpty()) return emptyList()
        return raw.split("||||").mapNotNull { line ->
            val p = line.split("::")
            // Records with fewer than 10 fields are skipped. Records saved before fields 10 and 11
            // existed still load, with no share links and `isGeneratingLinks` set to false.
            if (p.size >= 10) {
                try {
                    // Each "name==id" pair must split into exactly two parts; other pairs are
                    // dropped, and a repeated name keeps its last id.
                    val shareLinks = if (p.size > 10 && p[10].isNotEmpty()) {
                        p[10].split(";;").mapNotNull { pair ->
                            val parts = pair.split("==")
                            if (parts.size == 2) parts[0] to parts[1] else null
                        }.toMap()
                    } else emptyMap()

                    // Leggi isGeneratingLinks
                    val isGeneratingLinks = if (p.size > 11) p[11].toBoolean() else false

                    // Unparsable numbers fall back to 0, except `addedAt`, which falls back to the
                    // current time.
                    DebridDownload(
                        torrentId = p[0],
                        magnetLink = p[1],
                        fileName = p[2].ifEmpty { null },
                        fileSize = p[3].toLongOrNull() ?: 0,
                        status = p[4],
                        progress = p[5].toIntOrNull() ?: 0,
                        downloadSpeed = p[6].toLongOrNull() ?: 0,
                        downloadLink = p[7].ifEmpty { null },
                        error = p[8].ifEmpty { null },
                        addedAt = p[9].toLongOrNull() ?: System.currentTimeMillis(),
                        shareLinks = shareLinks,
                        isGeneratingLinks = isGeneratingLinks
                    )
                } catch (e: Exception) {
                    // Any exception while building a record discards only that record; the rest of
                    // the list still loads.
                    null
                }
            } else null
        }
    }

    // The new record starts with zero progress and speed, no link, error or share links, and the
    // current time as `addedAt`. Any older record with the same torrentId is removed first, and
    // the new one goes to the end of the list.
    suspend fun addDebridTorrent(torrentId: String, magnetLink: String, status: String, fileName: String?, size: Long) {
        val download = DebridDownload(
            torrentId, magnetLink, fileName, size, status, 0, 0, null, null,
            System.currentTimeMillis(), emptyMap(), false
        )
        saveDebridDownloads(getDebridDownloads().filter { it.torrentId != torrentId } + download)
    }

    // Only status, progress, speed, link and error are replaced; share links, `addedAt` and
    // `isGeneratingLinks` are kept by `copy`. An unknown torrentId saves the list unchanged.
    suspend fun cacheDebridStatus(torrentId: String, status: DebridStatus) {
        saveDebridDownloads(getDebridDownloads().map { d ->
            if (d.torrentId != torrentId) d else d.copy(
                status = status.status, progress = status.progress, downloadSpeed = status.speed,
                downloadLink = status.downloadLink, error = status.error
            )
        })
    }

    // Local download IDs persistence
    val localDownloadIds = context.dataStore.data.map { preferences ->
        preferences[LOCAL_DOWNLOAD_IDS] ?: ""
    }

    // An empty list stores "", the same value `clearLocalDownloadIds` writes and the
    // `localDownloadIds` flow defaults to.
    suspend fun saveLocalDownloadIds(ids: List<Long>) {
        context.dataStore.edit { preferences ->
            preferences[LOCAL_DOWNLOAD_IDS] = ids.joinToString(",")
        }
    }

    suspend fun clearLocalDownloadIds() {
        context.dataStore.edit { preferences ->
            preferences[LOCAL_DOWNLOAD_IDS] = ""
        }
    }

    suspend fun dismissExpressBanner() {
        context.dataStore.edit { preferences ->
            preferences[EXPRESS_BANNER_DISMISSED] = true
        }
    }

    suspend fun markFirstExpressDownloadDone() {
        context.dataStore.edit { preferences ->
            preferences[FIRST_EXPRESS_DOWNLOAD_DONE] = true
        }
    }

    suspend fun resetFirstExpressDownloadFlag() {
        context.dataStore.edit { preferences ->
            preferences[FIRST_EXPRESS_DOWNLOAD_DONE] = false
        }
    }
}
