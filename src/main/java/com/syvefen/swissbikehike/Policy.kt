/*
 * Decides when an offline pack is fetched again. Each part has a lifetime in days, and a fetch is
 * due only when the server holds something newer. For every part except the map and tours packs,
 * the local copy must also have reached its lifetime.
 */
package com.syvefen.swissbikehike

/** The shared offline policy for packs that can safely refresh themselves in the background. */
object Policy {
    /**
     * Milliseconds in a day. A timetable kept since time t counts as old enough from t plus 6.5
     * days, which is 7 days less the 12-hour margin. A since of 0 never counts as old enough.
     */
    private const val DAY = 86_400_000L

    /** How many days a pack lasts before a newer one is fetched on our own. */
    fun days(part: Offline.Part): Int = when (part) {
        Offline.Part.TIMETABLE -> 7
        Offline.Part.PLACES,
        Offline.Part.ROUTING,
        Offline.Part.TOURS,
        -> 30
        Offline.Part.MAP -> 90 // a map refreshes when the data changed, not because the calendar moved
    }

    /** Has this pack been kept long enough for a refresh? */
    fun oldEnough(part: Offline.Part, since: Long, now: Long): Boolean =
        since > 0 && (since + days(part) * DAY) - now <= 12 * 3_600_000L // half a day early is close enough

    /** Is this fetch *due*? A newer map or tours pack always is; everything else must also be old enough. */
    fun due(part: Offline.Part, since: Long, now: Long, newerOnServer: Boolean): Boolean =
        newerOnServer && (part == Offline.Part.MAP || part == Offline.Part.TOURS || oldEnough(part, since, now))
}
