package com.brivirix.service.model

import com.squareup.moshi.Json

/**
 * Despite its name, type carries the access role (owner or all_member), and all three fields are
 * required.
 */
data class ReworkChatUpdateRoomRequest(
    /** 변경된 디스플레이 이름을 지정한다 . */
    @Json(name = "display_name") val displayName: String,
    /** 변경된 설명을 입력한다 */
    val description: String,
    /** 참여가능 하다에 대해 표현할 것을 결정합니다.
    - owner: 관리자만 참여할 수 있습니다.
    - all_member: 모든 멤버는 참여할 수 있습니다. 이 액세스를 설정하면, [도메인]을 참여시킬수 있습니다
     */
    val type: String
)
