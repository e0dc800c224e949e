/*
 * Gives the chat a private SharedPreferences file named "chat_preference", which create builds and
 * the public preferences field exposes.
 */
package com.brivirix.hd3.domain.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The chat's own settings on the device.
 */
class ChatPreference private constructor(val preferences: SharedPreferences) {
    companion object {
        fun create(context: Context): ChatPreference =
            ChatPreference(context.getSharedPreferences("chat_preference", Context.MODE_PRIVATE))
    }
}
