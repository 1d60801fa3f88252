/*
 * Runs MainActivity under Robolectric as a scripted launcher, not as an assertion test. Control
 * passes from launch through the parsed action list, and each action is followed by waitForIdle
 * and a dump through show. show walks every semantics root with render. render prints only nodes
 * that carry at least one listed property and indents children under printed nodes only, so
 * unlabeled layout wrappers collapse into their parent's level.
 */
package com.telrito.app

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the backend replacement and MainActivity under Robolectric and prints the screen's semantics tree;
 * not a test (run: see README). -Dapp.actions: type:<testTag>=<text>, click:<text or description>, wait:<text>, back
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Constructor code runs before the rule launches the activity, so the backend and device id
     * are ready at startup.
     */
    init {
        TestBackend.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A device id separate from the tests' one.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "launcher-device")
    }

    @Test
    fun launch() {
        rule.waitForIdle()
        show("MainActivity started")
        // For example "type:search_field=abc; click:Search" becomes two trimmed actions. An unset
        // property gives no actions and only the startup dump.
        val actions = System.getProperty("app.actions").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (action in actions) {
            // Splits at the first colon only, so an argument may itself contain colons. "back"
            // alone yields ("back", "").
            val (verb, arg) = action.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> arg.split('=', limit = 2).let { rule.onNodeWithTag(it[0]).performTextInput(it[1]) }
                "click" -> rule.onNode(hasText(arg) or hasContentDescription(arg)).performClick()
                "wait" -> rule.waitUntil(10_000) { rule.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty() }
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                else -> error("unknown action $action")
            }
            // Lets the UI settle so the dump reflects the action's result.
            rule.waitForIdle()
            show("after $action")
        }
    }

    private fun show(title: String) {
        val out = StringBuilder("==== $title ====\n")
        // Dialogs and popups have their own roots, so each window is printed under its own index.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            out.append("window #$i\n")
            render(root, "  ", out)
        }
        println(out)
    }

    private fun render(node: SemanticsNode, indent: String, out: StringBuilder) {
        val c = node.config
        val parts = buildList {
            // A node may hold several text values; each is quoted and they are joined with |.
            c.getOrNull(SemanticsProperties.Text)?.let { add("text=" + it.joinToString("|") { s -> "\"$s\"" }) }
            c.getOrNull(SemanticsProperties.EditableText)?.let { add("input=\"$it\"") }
            c.getOrNull(SemanticsProperties.ContentDescription)?.let { add("desc=" + it.joinToString("|")) }
            c.getOrNull(SemanticsProperties.Role)?.let { add("role=$it") }
            c.getOrNull(SemanticsProperties.TestTag)?.let { add("tag=$it") }
            // Marked clickable whenever the node exposes an OnClick action.
            if (c.contains(SemanticsActions.OnClick)) add("clickable")
        }
        // A node with nothing to print passes its own indent on, so its children appear at its
        // level.
        val next = if (parts.isEmpty()) indent else {
            out.append(indent).append("- ").append(parts.joinToString("  ")).append('\n')
            "$indent  "
        }
        // Depth first, in child order.
        node.children.forEach { render(it, next, out) }
    }
}
