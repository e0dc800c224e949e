/*
 * Holds one email's invite result; Moshi reads the JSON key "is_added" into isCreated.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatInviteMemberResponse(
    val email: String,
    @Json(name = "is_added")
    val isCreated: Boolean,
    val message: String
)
