/*
 * Lets shared code ask whether the app is in the foreground.
 */
package com.brivirix.hd3.domain.manager

interface ActivityStateManager {
    fun isAppInForeground(): Boolean
}
