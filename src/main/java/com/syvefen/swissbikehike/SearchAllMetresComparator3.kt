/*
 * Compares hits by metres, smallest first, and compareValues ranks null lowest.
 */
package com.syvefen.swissbikehike

private val hitsByMetres =
    Comparator<SearchActivity.Hit> { a, b -> compareValues(a.metres, b.metres) }
