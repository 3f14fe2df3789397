/*
 * Searches the directory by what and town when a place is given, else by the raw query, capturing
 * failures in a Result.
 */
package com.syvefen.swissbikehike

private fun SearchActivity.searchDirectory(where: Places.Where?, q: String) =
    runCatching { if (where != null) Directory.search(this, where.what, where.town.name) else Directory.search(this, q) }
