/*
 * Room-creation payload; only serverPwd has a renamed key, server_pwd, while title, memberEmails
 * and firstMessage may be null.
 */
package com.brivirix.service.model

import com.brivirix.hd3.domain.model.chat.SoriMessage
import com.squareup.moshi.Json

data class SoriCreateRoomRequest(
    val roomId: String,
    val title: String?,
    val creatorEmail: String,
    val memberEmails: List<String>?,
    val firstMessage: SoriMessage?,
    @Json(name = "server_pwd")
    val serverPwd: String
)
