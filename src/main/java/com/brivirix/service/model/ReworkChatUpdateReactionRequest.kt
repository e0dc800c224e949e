package com.brivirix.service.model

/**
 * The type field is a numeric code, not a name, and data may be null.
 */
data class ReworkChatUpdateReactionRequest(
    /** 입력 데이터의 타입지정. 0:텍스트 1:event type 2: 이모지 3:이모티콘 */
    val type: Int,
    /** 변경된 데이터 값을 가져옵니다. */
    val data: String?
)
