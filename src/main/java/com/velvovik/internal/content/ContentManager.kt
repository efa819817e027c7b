package com.velvovik.internal.content

/**
 * The full-screen ad now on screen, or null.
 */
object ContentManager {

    private var showingContent: Any? = null

    fun getShowingContent(): Any? = showingContent

    fun setShowingContent(content: Any?) {
        showingContent = content
    }
}
