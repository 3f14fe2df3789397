/*
 * What the transit panel shows while a journey is followed: a title, a detail line and whether it
 * is urgent (board now, get off, missed).
 */
package com.syvefen.swissbikehike

class Guide(val title: String, val detail: String, val urgent: Boolean)
