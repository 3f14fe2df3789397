/*
 * Reads favourites from a URI, where a null stream or any thrown error yields an empty list.
 */
package com.syvefen.swissbikehike

import android.net.Uri

private fun SearchActivity.readFavourites(uri: Uri) =
    try {
        contentResolver.openInputStream(uri)?.use(Favourites::read).orEmpty()
    } catch (_: Throwable) {
        emptyList()
    }
