/*
 * Entry activity: on creation it sets its Compose content to the search screen inside a default
 * MaterialTheme, holding no state of its own.
 */
package com.telrito.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import app.ui.TorrentSearchScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { TorrentSearchScreen() } }
    }
}
