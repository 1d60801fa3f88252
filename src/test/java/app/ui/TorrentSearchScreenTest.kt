/*
 * Screen tests for terms, search, sorting, the free-search limit, premium unlock, card actions and
 * top-bar overlays, all on MainActivity against the backend replacement. TermsTest starts from
 * empty preferences, so the terms dialog shows first. SearchTest seeds accepted terms,
 * seeders_desc order and zeroed premium state, so counters and orders start from known values.
 * Expected orders are lists of the catalog names below; shown checks them against screen
 * positions, while sortResultsOrders reads the view model flow.
 */
package app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.search.viewmodel.SearchUiState
import com.telrito.app.data.PreferencesManager
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private val TEARS = "Tears of Steel 1080p"
/**
 * Internal so that DownloadsTest can reuse it.
 */
internal val BBB = "Big Buck Bunny 1080p"
private val COSMOS = "Cosmos Laundromat 2015 1080p"
private val ELEPHANTS = "Elephants Dream 1080p"

@RunWith(RobolectricTestRunner::class)
class TermsTest : ScreenTestBase() {
    @Test
    fun termsThenSearch() {
        waitText("Terms of Service")
        rule.onNodeWithText("Accept").performClick()
        waitText("Free searches used")
        assertTrue(io { PreferencesManager(context).termsAccepted.first() })
        // A whitespace-only query must leave the state Idle; waitForIdle lets any reaction settle
        // before the state is read.
        search("   ", null)
        rule.waitForIdle()
        assertEquals(SearchUiState.Idle, vm.searchState.value)
        search("ubuntu", "Ubuntu 24.04 LTS Desktop amd64")
        // back leaves the results for the idle screen with the history
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("Clear history")
        rule.onAllNodesWithText("ubuntu").assertCountEquals(2)
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest : ScreenTestBase({
    it[booleanPreferencesKey("terms_accepted")] = true
    it[stringPreferencesKey("sort_order")] = "seeders_desc"
    it[intPreferencesKey("premium_searches")] = 0
    it[longPreferencesKey("last_premium_unlock_timestamp")] = 0L
}) {
    // In the seeded seeders_desc order. TEARS leads every expected list in this file, ascending
    // orders included, so it stays pinned first whatever the sort.
    private val found = listOf(TEARS, BBB, COSMOS, ELEPHANTS)

    @Test
    fun resultsSortedOwnSourceFirst() {
        search("1080p", TEARS)
        assertEquals(found, shown(found))
    }

    @Test
    fun changingSortOrderResorts() {
        search("1080p", TEARS)
        rule.onNodeWithContentDescription("Sort order").performClick()
        // The text goes to the node tagged search_field while the sort overlay is open, and the
        // wait below confirms that the view model took it as the sort order.
        rule.onNodeWithTag("search_field").performTextReplacement("size_asc")
        rule.waitUntil(5_000) { vm.sortOrder.value == "size_asc" }
        // Clear is the control that closes the sort overlay, as in the top-bar list below.
        rule.onNodeWithContentDescription("Clear").performClick()
        waitText(TEARS)
        assertEquals(listOf(TEARS, ELEPHANTS, BBB, COSMOS), shown(found))
    }

    @Test
    fun sortResultsOrders() {
        search("1080p", TEARS)
        // Each order is set on the view model directly. PUBLISH_DATE expects the same list as
        // date_desc.
        mapOf(
            "date_desc" to listOf(TEARS, COSMOS, BBB, ELEPHANTS),
            "date_asc" to listOf(TEARS, ELEPHANTS, BBB, COSMOS),
            "seeders_asc" to listOf(TEARS, ELEPHANTS, COSMOS, BBB),
            "size_desc" to listOf(TEARS, COSMOS, BBB, ELEPHANTS),
            "PUBLISH_DATE" to listOf(TEARS, COSMOS, BBB, ELEPHANTS)
        ).forEach { (order, names) ->
            vm.setSortOrder(order)
            rule.waitUntil(5_000) { vm.torrentResultsFlow.value.map { it.name } == names }
        }
    }

    /** Three counted searches, the last stamped stampAgo ms ago; "ubuntu" in the history. */
    private fun atLimit(stampAgo: Long) = editPrefs {
        it[intPreferencesKey("free_search_count")] = 3
        // Relative to now, so the cooldown position does not depend on when the test runs.
        it[longPreferencesKey("last_search_timestamp")] = System.currentTimeMillis() - stampAgo
        it[stringSetPreferencesKey("search_history")] = setOf("ubuntu")
    }

    /** At the limit, 45 s into the cooldown; a repeated query lets checkSearchLimit block. */
    private fun blocked() {
        atLimit(45_000)
        // A query already in the history is not counted again, so the view model reaches
        // checkSearchLimit instead of adding a fourth count.
        repeat(2) { search("ubuntu", "Ubuntu 24.04") }
        rule.waitUntil(5_000) { !vm.isSearchAllowed.value }
    }

    @Test
    fun limitDialogAfterThreeNewQueriesNotCountingARepeat() {
        // Repeating a query counts once: two searches give 1/3.
        repeat(2) { search("ubuntu", "Ubuntu 24.04") }
        waitText("Free searches used: 1/3")
        search("1080p", TEARS)
        search("bunny", BBB)
        waitText("Free searches used: 3/3")
        // The fourth distinct query is refused; the expected text is the dialog title.
        search("fedora", "Search limit reached")
        // A substring match, so any remaining time beginning with 1 satisfies it.
        waitText("Try again in 1")
        rule.onNodeWithText("Close").performClick()
        waitText("Search limit reached", gone = true)
    }

    /** checkSearchLimit releases 120 s after the stamp. */
    @Test
    fun limitReleasedAfterCooldown() {
        blocked()
        // Moves the stamp back to 121 s, past the 120 s cooldown, while the screen stays open.
        atLimit(121_000)
        waitText("Free searches used: 0/3")
        rule.waitUntil(5_000) { vm.isSearchAllowed.value }
        search("fedora", "Fedora Workstation 40")
        rule.onNodeWithText("Search limit reached").assertDoesNotExist()
    }

    @Test
    fun unlockPremiumThenNewQueryUsesOne() {
        rule.onNodeWithContentDescription("Search limit").performClick()
        rule.onNodeWithText("Unlock premium").performClick()
        waitText("Watch an ad", gone = true)
        waitText("Free searches used: 0/3 · Premium searches: 5")
        search("1080p", TEARS)
        // The new query spends a premium search (5 to 4) and leaves the free count at 0/3.
        waitText("Free searches used: 0/3 · Premium searches: 4")
    }

    /** The heart adds and removes the favorite; open and share start intents with the magnet. */
    @Test
    fun cardActions() {
        search("1080p", TEARS)
        val magnet = vm.torrentResultsFlow.value[0].magnetLink
        // Counts filled hearts, which is how the test observes the favorite state.
        val favorite = { rule.onAllNodesWithContentDescription("Remove favorite").fetchSemanticsNodes().size }
        rule.onAllNodesWithContentDescription("Add favorite")[0].performClick()
        rule.waitUntil(5_000) { favorite() == 1 }
        // Favorites are stored as a set of magnet links.
        assertEquals(setOf(magnet), io { PreferencesManager(context).favorites.first() })
        rule.onNodeWithContentDescription("Remove favorite").performClick()
        rule.waitUntil(5_000) { favorite() == 0 }

        val app = shadowOf(context as Application)
        // Drops activities started earlier, so nextStartedActivity returns the one from this
        // click.
        app.clearNextStartedActivities()
        rule.onAllNodesWithContentDescription("Open magnet")[0].performClick()
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to magnet, view.action to view.dataString)
        rule.onAllNodesWithContentDescription("Share magnet")[0].performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an ACTION_SEND intent in a chooser; the magnet travels as its text extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to magnet, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Each top-bar action opens its overlay (shown by its text), and the overlay's control closes it. */
    @Test
    fun topBarActionsOpenAndClose() {
        // Each entry is the action's description, a text its overlay shows and the close control.
        // The Downloads overlay text equals its action description, but descriptions are not text,
        // so the initial zero count still holds.
        listOf(
            Triple("Sort order", "seeders_desc", "Clear"),
            Triple("Search limit", "Watch an ad", "Close"),
            Triple("Downloads", "Downloads", "Back to Search"),
            Triple("Help", "Something went wrong?", "OK"),
            Triple("About", "Search torrents and download", "OK")
        ).forEach { (action, shows, close) ->
            rule.onAllNodesWithText(shows, substring = true).assertCountEquals(0)
            rule.onNodeWithContentDescription(action).performClick()
            waitText(shows)
            // Close controls are matched by text or description, so labeled buttons and icon
            // buttons both work.
            rule.onNode(hasText(close) or hasContentDescription(close)).performClick()
            waitText(shows, gone = true)
            // Waits for the main screen's status line before the next action opens its overlay.
            waitText("Free searches used")
        }
    }
}
