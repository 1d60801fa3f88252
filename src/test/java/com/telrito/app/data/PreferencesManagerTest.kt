/*
 * Checks how PreferencesManager stores DebridDownload lists in the app's DataStore. The tests
 * cover a round trip, parsing of a hand-written stored value with a malformed record and bad
 * share-link pairs, and a torrent added next to an existing record and then updated from a cached
 * status. Tests share one DataStore file, so each test writes the list before reading it.
 */
package com.telrito.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PreferencesManager(context)
    /**
     * Carries a share-link map and isGeneratingLinks = true, so the round trip covers the map and
     * the boolean.
     */
    private val d = DebridDownload("t1", "magnet:?xt=urn:btih:abc", null, 2048, "Ready", 100, 0,
        "http://localhost:8787/dl/t1/0", null, 5000, mapOf("a.mkv" to "7"), true)

    @Test
    fun debridDownloadsRoundTrip() = runBlocking {
        // The empty list must come back empty rather than as a blank record.
        prefs.saveDebridDownloads(emptyList())
        assertEquals(emptyList<DebridDownload>(), prefs.getDebridDownloads())
        // The second record differs in id, has an empty map and false, so each form is stored next
        // to the other.
        val list = listOf(d, d.copy(torrentId = "t2", shareLinks = emptyMap(), isGeneratingLinks = false))
        prefs.saveDebridDownloads(list)
        assertEquals(list, prefs.getDebridDownloads())
    }

    @Test
    fun storedRecordsDropShortOnesAndSkipBadPairs() = runBlocking {
        context.dataStore.edit {
            // The assertions show three records, of which "short::record" is dropped for having
            // too few fields. In t1's share links the "bad" entry has no "==" and is skipped,
            // while the pairs around it survive. Empty fields read back as null.
            it[stringPreferencesKey("debrid_downloads")] =
                "t1::m::a.mkv::2048::done::100::0::::::5000::a.mkv==7;;bad;;b==8::false||||short::record||||t3::m::::1::Queued::0::0::::::9"
        }
        // Destructures only after the size has been confirmed as 2.
        val (t1, t3) = prefs.getDebridDownloads().also { assertEquals(2, it.size) }
        assertEquals(mapOf("a.mkv" to "7", "b" to "8"), t1.shareLinks)
        assertEquals(listOf("a.mkv", null, null), listOf(t1.fileName, t1.downloadLink, t1.error))
        assertEquals(listOf(null, emptyMap<String, String>(), false), listOf(t3.fileName, t3.shareLinks, t3.isGeneratingLinks))
    }

    @Test
    fun addedTorrentTakesLaterStatuses() = runBlocking {
        prefs.saveDebridDownloads(listOf(d))
        prefs.addDebridTorrent("t9", "magnet:?xt=urn:btih:def", "Processing", "b.iso", 4096)
        // The cached status replaces status, progress and speed, while the file name from
        // addDebridTorrent is kept.
        prefs.cacheDebridStatus("t9", DebridStatus("Downloading", null, 50, 4500000, null))
        val t9 = prefs.getDebridDownloads().last()
        assertEquals(listOf("Downloading", 50, 4500000L, "b.iso"), listOf(t9.status, t9.progress, t9.downloadSpeed, t9.fileName))
        // Adding and updating t9 leaves the existing record unchanged.
        assertEquals(d, prefs.getDebridDownloads().first())
    }
}
