/*
 * Compares hits by metres, smallest first, and compareValues ranks null lowest.
 */
package com.syvefen.swissbikehike

private val searchAllByMetres3 =
    Comparator<SearchActivity.Hit> { a, b -> compareValues(a.metres, b.metres) }
