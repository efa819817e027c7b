package com.cleversolutions.ads

/**
 * An ad size in dp. [d] is the medium rectangle.
 */
data class f(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val d = f(300, 250)
    }
}
