/*
 * Drives the Downloads screen under Robolectric against the backend replacement, with terms
 * already accepted through the base class's preference hook. Records reach the screen in one of
 * two ways: a test searches and taps Express download, or it writes debrid records straight
 * through PreferencesManager inside io and then opens Downloads. Each test checks both the
 * rendered text and the view model's flows. The prefs instance writes the same DataStore the
 * activity reads, so seeded records appear once the screen is opened.
 */
package app.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.telrito.app.data.PreferencesManager
import com.telrito.app.data.TorrentRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : ScreenTestBase({ it[booleanPreferencesKey("terms_accepted")] = true }) {
    // Subclass initializers run after the base init, so this manager sees preferences that have
    // already been cleared and seeded.
    private val prefs = PreferencesManager(context)

    @Test
    fun premiumDownloadBecomesReady() {
        search("ubuntu", "Ubuntu 24.04")
        rule.onNodeWithText("Express download").performClick()
        waitText("In downloads")
        // singleOrNull yields null for zero or several downloads, so the wait only succeeds once
        // exactly one record carries a link.
        rule.waitUntil(15_000) { vm.downloadsFlow.value.singleOrNull()?.downloadLink != null }
        rule.onNodeWithContentDescription("Downloads").performClick()
        waitText("Ready")
        waitText("Ubuntu 24.04")
    }

    @Test
    fun readyDownloadFilesUnlockAndAdd() {
        search("bunny 1080p", BBB)
        // single() throws unless the search produced exactly one result.
        val magnet = vm.torrentResultsFlow.value.single().magnetLink
        val id = io {
            val repo = TorrentRepository()
            val id = repo.uploadToDebrid(magnet, "test-device").getOrThrow().id!!
            prefs.addDebridTorrent(id, magnet, "Queued", BBB, 1)
            // TorrentRepositoryTest shows the backend moving an upload one step per poll (Queued,
            // Downloading, Completed, Ready), so four cached polls leave the record at Ready
            // before the screen opens.
            repeat(4) { prefs.cacheDebridStatus(id, repo.getDebridStatus(id).getOrThrow()) }
            id
        }
        rule.onNodeWithContentDescription("Downloads").performClick()
        waitText("Ready")
        rule.onAllNodesWithText(BBB)[0].performClick()
        waitText("poster.jpg")
        rule.onAllNodesWithText("Download")[0].performClick()
        waitText("Added Big Buck Bunny.mp4")
        // The file added from the unlocked list is tracked under the debrid torrent id that was
        // returned by the upload.
        rule.waitUntil(5_000) { vm.downloadIds.value == listOf(id) }
    }

    @Test
    fun removeAndClearAll() {
        io {
            prefs.addDebridTorrent("11", "m1", "Ready", "A1", 1)
            prefs.addDebridTorrent("12", "m2", "Ready", "B2", 2)
            // Local ids are Ints, matching the numeric debrid ids of the two seeded records.
            prefs.saveLocalDownloadIds(listOf(11, 12))
        }
        rule.onNodeWithContentDescription("Downloads").performClick()
        waitText("B2")
        // The first Remove button belongs to the first seeded record, which is why A1 is the text
        // that must disappear.
        rule.onAllNodesWithContentDescription("Remove")[0].performClick()
        waitText("A1", gone = true)
        rule.onNodeWithContentDescription("Device Info").performClick()
        waitText("Download id 12")
        // Device Info lists the stored download ids, and each one has its own remove control.
        rule.onNodeWithContentDescription("Remove id 11").performClick()
        waitText("Download id 11", gone = true)
        rule.onNodeWithText("Clear all").performClick()
        waitText("No download ids")
        // Clear all must also empty the view model's downloads, not only the id list.
        rule.waitUntil(5_000) { vm.downloadsFlow.value.isEmpty() }
    }

    /** Unknown id: the failed poll is swallowed. */
    @Test
    fun failingPollDoesNotThrow() {
        io { prefs.addDebridTorrent("404", "m4", "Queued", "L", 1) }
        // The view model is resolved once on the test thread, so the io block does not go through
        // rule.activity from the IO dispatcher.
        val vm = vm
        io { vm.pollDebridStatus("404") }
        // The failed poll leaves the cached status untouched.
        assertEquals("Queued", io { prefs.getDebridDownloads() }.single().status)
    }
}
