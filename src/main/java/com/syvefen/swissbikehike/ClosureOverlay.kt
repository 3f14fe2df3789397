/*
 * How closures are drawn in the "closed-mask" source: fill and outline colours put on each
 * feature, and the property that holds a closure's label.
 */
package com.syvefen.swissbikehike

object ClosureOverlay {
    const val FILL = "#55E30613"
    const val OUTLINE = "#E30613"
    const val LABEL = "label"
}
