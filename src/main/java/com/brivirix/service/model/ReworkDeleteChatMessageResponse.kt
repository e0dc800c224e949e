/*
 * Moshi response model whose result field is read from the JSON key is_deleted.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkDeleteChatMessageResponse(
    @Json(name = "is_deleted") val result: Boolean
)
