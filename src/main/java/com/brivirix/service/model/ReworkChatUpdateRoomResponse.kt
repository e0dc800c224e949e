package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * This has the same shape as the comment update response and also requires is_updated.
 */
data class ReworkChatUpdateRoomResponse(
    /** 정상적으로 수행되었다면 True값을 표현합니다.
    응답 return 으로도 동일하게 수정됨 값 정보를 가져올 수 있습니다.  */
    @Json(name = "is_updated") val isUpdated: Boolean
)
