/*
 * Sorts hits by ascending metres, and compareValues places null values first.
 */
package com.syvefen.swissbikehike

private val hitsByMetres =
    Comparator<SearchActivity.Hit> { a, b -> compareValues(a.metres, b.metres) }
