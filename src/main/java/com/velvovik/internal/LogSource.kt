/*
 * Supplies the tag under which an implementer's log messages are written.
 */
package com.velvovik.internal

interface LogSource {
    fun getLogTag(): String
}
