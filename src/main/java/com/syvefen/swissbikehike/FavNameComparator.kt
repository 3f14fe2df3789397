/*
 * Orders favourites by name ignoring case, so "alp" comes before "Berg".
 */
package com.syvefen.swissbikehike

import java.util.Comparator

    class FavNameComparator : Comparator<Fav> {
        override fun compare(a: Fav, b: Fav): Int = compareValues(a.name.lowercase(), b.name.lowercase())
    }
