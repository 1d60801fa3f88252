/*
 * Shows the terms text above one Accept button, in a padded column that fills the screen. The
 * screen keeps no state, so recording that the terms were accepted is up to the onAccept caller.
 */
package l1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TermsScreen(onAccept: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Terms of Service", style = MaterialTheme.typography.headlineSmall)
        Text(
            "This app searches public torrent indexes and does not host any content. " +
                "You are responsible for what you download and must respect the laws of your country."
        )
        // onAccept runs on every tap; a second tap calls it again.
        Button(onClick = onAccept) { Text("Accept") }
    }
}
