package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * The update time is kept as the raw string and is not parsed here.
 */
data class ReworkChatUpdateReactionResponse(
    /** 수정된 시간을 가져오는 필드값  */
    @Json(name = "update_time") val updateTime: String
)
