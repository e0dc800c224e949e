/*
 * Reads and writes the JSON text that an account's provider auth data is stored as.
 * NxAuthPackedStringFactory parses the text and picks a subclass by its "type" field. That
 * subclass reads its own fields from the shared JSONObject, and getString writes the object back
 * out. updateRefreshToken edits stored text without building a subclass, and unlike the factory it
 * lets a JSONException escape for text that is not a JSON object.
 */
package com.brivirix.hd3.domain.oauth.schema

import org.json.JSONObject

/**
 * An account's provider auth data as it is stored in its host auth: a JSON object whose "type"
 * says which provider flow made it.
 */
abstract class NxAuthPackedString(protected val json: JSONObject) {
    fun getString(): String = json.toString()
}

/**
 * Auth data of an OAuth provider signed in directly.
 */
class OAuthPackedString(json: JSONObject) : NxAuthPackedString(json)

/**
 * Auth data of a provider reached through NFAL; "provider_expire" is the access token's expiry
 * (epoch seconds).
 */
class NFALPackedString(json: JSONObject) : NxAuthPackedString(json) {
    constructor(text: String) : this(JSONObject(text))

    /**
     * The has check makes a missing key give null instead of optString's fallback, while a present
     * non-string value comes back as its text.
     */
    fun getProviderExpire(): String? = json.optString(PROVIDER_EXPIRE).takeIf { json.has(PROVIDER_EXPIRE) }

    companion object {
        const val TYPE = "nfal"
        private const val PROVIDER_EXPIRE = "provider_expire"

        /**
         * The packed text with the provider token's expiry set to [expire].
         */
        @JvmStatic
        fun updateRefreshToken(packed: String, expire: String): String =
            JSONObject(packed).put(PROVIDER_EXPIRE, expire).toString()
    }
}

class NxAuthPackedStringFactory {
    /**
     * The packed data [text] holds, or null when it is none.
     */
    fun get(text: String?): NxAuthPackedString? {
        // Null text, text that is not a JSON object and JSON with an unknown type all give null,
        // and the return inside runCatching leaves get directly.
        val json = runCatching { JSONObject(text ?: return null) }.getOrNull() ?: return null
        return when (json.optString("type")) {
            "oauth" -> OAuthPackedString(json)
            NFALPackedString.TYPE -> NFALPackedString(json)
            else -> null
        }
    }
}
