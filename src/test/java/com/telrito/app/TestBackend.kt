package com.telrito.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.net.BindException
import java.net.URI

/** Starts the backend replacement (stubs/backend) once per JVM on the port of the app's backend_url setting. */
object TestBackend {
    fun start() {
        val url = ApplicationProvider.getApplicationContext<Context>().getString(R.string.backend_url)
        try {
            BackendServer.start(URI(url).port)
        } catch (e: BindException) {
            // already running: started by an earlier test (another Robolectric sandbox) in this JVM
        }
    }
}
