/*
 * Orders hits by metres, ascending, and compareValues puts nulls first.
 */
package com.syvefen.swissbikehike

private val hitsByMetres =
    Comparator<SearchActivity.Hit> { a, b -> compareValues(a.metres, b.metres) }
