/*
 * Shared harness for the Compose screen tests. Each instance starts the backend replacement, fixes
 * the device id and resets DataStore before the rule launches MainActivity, so every test begins
 * from known preferences. io runs suspend DataStore and repository work on Dispatchers.IO while
 * pumping the paused main looper. waitText and shown read the semantics tree, with waitText
 * retrying until a timeout. The started flag stays false during construction, so the init-time
 * edit only awaits its result and does not idle the looper.
 */
package app.ui

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.search.viewmodel.TorrentSearchViewModel
import com.telrito.app.MainActivity
import com.telrito.app.TestBackend
import com.telrito.app.data.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** MainActivity on the backend; preferences cleared, then prefs. */
abstract class ScreenTestBase(private val prefs: (MutablePreferences) -> Unit = {}) {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val context: Context = ApplicationProvider.getApplicationContext()
    // Looked up on every access. It returns the activity-scoped instance, so it stays the same
    // object for as long as the activity lives.
    val vm get() = ViewModelProvider(rule.activity)[TorrentSearchViewModel::class.java]

    private var started = false

    init {
        TestBackend.start()
        // The same id that DownloadsTest passes to uploadToDebrid.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // Clearing and seeding happen in one edit, so no value from an earlier test survives in
        // the shared DataStore file.
        editPrefs { it.clear(); prefs(it) }
        started = true
    }

    @After
    fun settle() { editPrefs { } }

    fun editPrefs(block: (MutablePreferences) -> Unit) = io { context.dataStore.edit(block) }

    /** Off the main thread, which DataStore needs for view-model edits. */
    fun <T> io(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 10_000
        // Main-thread work that the block waits on only runs while the looper is idled. After 10 s
        // the loop stops and runBlocking waits without any limit.
        while (started && !result.isCompleted && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { result.await() }
    }

    fun waitText(text: String, gone: Boolean = false) = rule.waitUntil(10_000) {
        // Substring match. With gone = true the wait succeeds only at zero matches, as in
        // waitText("A1", gone = true).
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    fun search(query: String, expect: String?) {
        rule.onNodeWithTag("search_field").performTextReplacement(query)
        rule.onNodeWithText("Search").performClick()
        // A null expect skips waiting, which is how a blank query is submitted.
        if (expect != null) waitText(expect)
    }

    // Sorts names by their on-screen y, so the result equals the input exactly when the names are
    // shown top to bottom in that order. fetchSemanticsNode throws if a name matches zero nodes or
    // several.
    fun shown(names: List<String>) = names.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
}
