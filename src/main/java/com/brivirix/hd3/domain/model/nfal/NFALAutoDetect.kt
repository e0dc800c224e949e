/*
 * Models NFAL's auto-detected mail settings and parses each setting string into an enum with a
 * case-insensitive of().
 */
package com.brivirix.hd3.domain.model.nfal

/**
 * The mail server settings NFAL found for an address.
 */
data class NFALAutoDetectedServer(
    val serverType: NFALAutoDetectServerType,
    val serverUrl: String?,
    val incomingServer: NFALAutoDetectHostAuth?,
    val outgoingServer: NFALAutoDetectHostAuth?,
)

data class NFALAutoDetectHostAuth(
    val hostName: String,
    val userName: NFALAutoDetectUserName,
    val socketType: NFALAutoDetectSocketType,
    val authType: NFALAutoDetectAuthType,
    val port: Int,
)

enum class NFALAutoDetectServerType(val value: String) {
    Imap("imap"),
    Exchange("exchange"),
    Office365("office365"),
    Gmail("gmail");

    companion object {
        /**
         * Returns null for a null or unmatched value, unlike the other parsers here, so callers
         * must handle an unknown server type.
         */
        fun of(value: String?): NFALAutoDetectServerType? = values().firstOrNull { it.value.equals(value, true) }
    }
}

/**
 * What the login name is: the whole address, its local part, or something else.
 */
enum class NFALAutoDetectUserName(val value: String) {
    EmailAddress("%EMAILADDRESS%"),
    LocalPart("%EMAILLOCALPART%"),
    Other("");

    companion object {
        /**
         * With ignoreCase, equals is false for null, so null or any unlisted value falls back to
         * Other; "" matches Other directly.
         */
        fun of(value: String?): NFALAutoDetectUserName = values().firstOrNull { it.value.equals(value, true) } ?: Other
    }
}

enum class NFALAutoDetectSocketType(val value: String) {
    SSL("SSL"),
    STARTTLS("STARTTLS"),
    Plain("plain");

    companion object {
        /**
         * Matching ignores case, so "ssl" gives SSL; an unlisted value such as "tls" gives Plain.
         */
        fun of(value: String?): NFALAutoDetectSocketType = values().firstOrNull { it.value.equals(value, true) } ?: Plain
    }
}

enum class NFALAutoDetectAuthType(val value: String) {
    PasswordCleartext("password-cleartext"),
    OAuth2("OAuth2"),
    Unknown("");

    companion object {
        /**
         * "oauth2" matches OAuth2 regardless of case; anything else, including null, gives
         * Unknown.
         */
        fun of(value: String?): NFALAutoDetectAuthType = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}
