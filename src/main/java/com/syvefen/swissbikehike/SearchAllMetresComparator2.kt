/*
 * Sorts hits by ascending metres, and compareValues places null values first.
 */
package com.syvefen.swissbikehike

private val searchAllByMetres2 =
    Comparator<SearchActivity.Hit> { a, b -> compareValues(a.metres, b.metres) }
