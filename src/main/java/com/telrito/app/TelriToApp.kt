package com.telrito.app

import android.app.Application
import com.telrito.app.data.RetrofitClient

open class TelriToApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RetrofitClient.baseUrl = getString(R.string.backend_url)
    }

    companion object {
        /** Premium searches are used up only while this is true. */
        var isPremiumAvailable = true

        /** With ads off, an action behind a rewarded ad proceeds at once. */
        var adsEnabled = true
    }
}
