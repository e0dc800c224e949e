/*
 * Lists the sign-in providers with their string values, and isSupportLanding reports the landing
 * flag, which only Imap lacks.
 */
package com.brivirix.hd3.domain.oauth

/**
 * A sign-in provider NFAL offers; only some have a landing page.
 */
enum class NFALType(val value: String, private val landing: Boolean) {
    Google("google", true),
    Microsoft("microsoft", true),
    Imap("imap", false);

    fun isSupportLanding(): Boolean = landing
}
