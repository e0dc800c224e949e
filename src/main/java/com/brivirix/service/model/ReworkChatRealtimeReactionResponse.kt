/*
 * Carries a reaction plus its parent, read from the object_id and object_type keys.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRealtimeReactionResponse(
    val reaction: ReworkChatReactionResponse,
    @Json(name = "object_id") val parentId: String,
    @Json(name = "object_type") val parentType: String
)
