/*
 * At process start, initializes MapLibre before any map use, then runs Offline.migrate.
 */
package com.syvefen.swissbikehike

import android.app.Application

import org.maplibre.android.MapLibre

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
        Offline.migrate(this)
    }
}
