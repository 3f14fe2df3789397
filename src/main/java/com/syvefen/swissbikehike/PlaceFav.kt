package com.syvefen.swissbikehike

// a favourite made from a search hit
fun placeFav(h: SearchActivity.Hit) = Fav(h.label, h.lat, h.lon, h.kind, h.detail)
