/*
 * Server URL plus a trust-all flag that defaults to false when omitted.
 */
package com.brivirix.service.model

data class HostAuth(val serverUrl: String, val useTrustAll: Boolean = false)
