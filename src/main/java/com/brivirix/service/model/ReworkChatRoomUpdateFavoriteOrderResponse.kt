/*
 * Moshi response model that reads the is_updated boolean into isUpdated.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatRoomUpdateFavoriteOrderResponse(
    @Json(name = "is_updated")
    val isUpdated: Boolean
)
