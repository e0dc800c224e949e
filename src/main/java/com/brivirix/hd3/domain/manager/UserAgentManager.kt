/*
 * Supplies the default user agent string; callers must handle null.
 */
package com.brivirix.hd3.domain.manager

/**
 * The user agent the app's mail protocol clients send.
 */
interface UserAgentManager {
    fun getDefaultUserAgent(): String?
}
