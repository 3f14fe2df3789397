package com.syvefen.swissbikehike

import java.io.File
import java.io.FileInputStream
import org.maplibre.android.geometry.LatLng

// Reads a GPX file's points; a file that can't be read gives an empty list
internal suspend fun readGpxPoints(file: File): List<LatLng> = try { FileInputStream(file).use { Gpx.read(it) } } catch (e: Throwable) { emptyList() }
