/*
 * Imports favourites from a picked file by parsing them on the IO dispatcher, then adding them,
 * toasting the count and refreshing the favourites list.
 */
package com.syvefen.swissbikehike

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SearchActivity.importFavourites(uri: Uri) {
    val parsed = withContext(Dispatchers.IO) { readFavourites(uri) }
    // A file that could not be read also arrives here as an empty list.
    if (parsed.isEmpty()) {
        Toast.makeText(this, R.string.fav_none_in_file, Toast.LENGTH_LONG).show()
        return
    }
    val done = Favourites.addAll(this, parsed)
    Toast.makeText(this, getString(R.string.fav_imported, done), Toast.LENGTH_LONG).show()
    showFavs()
}
