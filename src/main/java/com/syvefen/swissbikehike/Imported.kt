/*
 * A track read from a file or recorded: its name, its kind ("bike", "mtb", "walk" or "") and its
 * points.
 */
package com.syvefen.swissbikehike

class Imported(val name: String, val kind: String, val points: List<TrackPoint>)
