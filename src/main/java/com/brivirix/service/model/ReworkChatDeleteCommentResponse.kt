/*
 * Comment-deletion reply: Moshi reads the JSON is_deleted key into result.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatDeleteCommentResponse (
    @Json(name = "is_deleted") val result: Boolean
)
