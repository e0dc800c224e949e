/*
 * One search match: email is required, while avatar_url and display_name may be null.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatSearchMemberResponse (
    val email: String,
    @Json(name = "avatar_url")
    val avatarUrl: String?,
    @Json(name = "display_name")
    val displayName: String?
)
