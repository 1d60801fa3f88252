package app.ui

import androidx.compose.ui.test.assertCountEquals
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

private val TEARS = "Tears of Steel 1080p"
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
        rule.onNodeWithTag("search_field").performTextReplacement("size_asc")
        rule.waitUntil(5_000) { vm.sortOrder.value == "size_asc" }
        rule.onNodeWithContentDescription("Clear").performClick()
        waitText(TEARS)
        assertEquals(listOf(TEARS, ELEPHANTS, BBB, COSMOS), shown(found))
    }

    @Test
    fun sortResultsOrders() {
        search("1080p", TEARS)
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
        it[longPreferencesKey("last_search_timestamp")] = System.currentTimeMillis() - stampAgo
        it[stringSetPreferencesKey("search_history")] = setOf("ubuntu")
    }

    /** At the limit, 45 s into the cooldown; a repeated query lets dLimit block. */
    private fun blocked() {
        atLimit(45_000)
        repeat(2) { search("ubuntu", "Ubuntu 24.04") }
        rule.waitUntil(5_000) { !vm.isSearchAllowed.value }
    }

    @Test
    fun limitDialogAfterThreeNewQueriesNotCountingARepeat() {
        repeat(2) { search("ubuntu", "Ubuntu 24.04") }
        waitText("Free searches used: 1/3")
        search("1080p", TEARS)
        search("bunny", BBB)
        waitText("Free searches used: 3/3")
        search("fedora", "Search limit reached")
        waitText("Try again in 1")
        rule.onNodeWithText("Close").performClick()
        waitText("Search limit reached", gone = true)
    }

    /** dLimit releases 120 s after the stamp. */
    @Test
    fun limitReleasedAfterCooldown() {
        blocked()
        atLimit(121_000)
        waitText("Free searches used: 0/3")
        rule.waitUntil(5_000) { vm.isSearchAllowed.value }
        search("fedora", "Fedora Workstation 40")
        rule.onNodeWithText("Search limit reached").assertDoesNotExist()
    }
}
