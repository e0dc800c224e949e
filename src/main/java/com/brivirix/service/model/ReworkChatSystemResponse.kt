package com.brivirix.service.model

/**
 * Every field is nullable, so any key missing from the payload becomes null. What change holds
 * depends on type.
 */
data class ReworkChatSystemResponse(
    /** 타입 ex) 초대, 나가기, 이름변경 등에 대한 타입명이 표시됩니다.  */
    val type: String?, // "type":"invite"
    /** 누가 실행한 것인지를 표현합니다.  */
    val who: String?,
    /** 대상자를 이메일 주소로 가지고 옵니다.  */
    val emails: List<String>?,
    /** 변경된 정보를 확인할 수 있는 필드입니다.
     이 테이블은 채팅 서비스별로 서로 다르게 정의되어 있습니다. type에 따라 서로 다른 정보를 얻을 수 있습니다.  */
    val change: ReworkChatSystemChange?
)
