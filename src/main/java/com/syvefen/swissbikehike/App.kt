/*
 * At process start, initializes MapLibre before any map use, then runs Offline.migrate.
 * WorkManager starts on first use with the default configuration.
 */
package com.syvefen.swissbikehike

import android.app.Application
import androidx.work.Configuration

import org.maplibre.android.MapLibre

class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        Offline.migrate(this)
    }
}
