/*
 * Signals a failed route: an engine error message or no track found.
 */
package com.syvefen.swissbikehike

class RoutingException(msg: String) : Exception(msg)
