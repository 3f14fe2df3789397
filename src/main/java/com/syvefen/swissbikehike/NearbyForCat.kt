package com.syvefen.swissbikehike

// nearby places of a single category
internal fun nearbyForCat(activity: SearchActivity, pack: Places, cat: Places.Cat) =
    activity.nearbyOf(pack, setOf(cat), 40)
