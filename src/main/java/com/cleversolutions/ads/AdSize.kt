package com.cleversolutions.ads

/**
 * An ad size in dp.
 */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The medium rectangle. */
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
