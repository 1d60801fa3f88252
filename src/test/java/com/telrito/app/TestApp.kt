package com.telrito.app

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * Robolectric does not start the manifest's <provider>s; a device starts them before Application.onCreate().
 * Selected for every test by src/test/resources/robolectric.properties (application=...).
 */
class TestApp : TelriToApp() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().forEach { p ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
        super.onCreate()
    }
}
