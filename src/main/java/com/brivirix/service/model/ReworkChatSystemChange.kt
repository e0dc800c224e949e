package com.brivirix.service.model

import com.squareup.moshi.Json

/**
이 테이블은 채팅 서비스별로 서로 다르게 정의되어 있습니다. type에 따라 서로 다른 정보를 얻을 수 있습니다.
<b>(초대) type 필드값</b> 이 아래의 필드가 사용 가능합니다.
- display_name
- description
- archive
- access_role

 <b>(디스플레이 이름) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - display_name

 <b>(아카이브 설정) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - archive

 <b>(참여가능 사용자 변경) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - access_role

 <b>(Primary Id 설정) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - primary_id

 <b>(파일 추가) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - first_file_id
 - last_file_id

 <b>(설명) type 필드값</b> 이 아래의 타입이 사용 가능합니다.
 - description
 */
data class ReworkChatSystemChange(
    /** [디스플레이 이름]에 대한 변경된 사항을 표현합니다.  */
    @Json(name = "display_name") val title: ReworkChatChangeString?,
    /** 설명 변경에 대한 사항을 표현합니다.  */
    val description: ReworkChatChangeString?,
    /** 아카이브 설정에 대한 사항을 표현합니다.  */
    val archive: Boolean?,
    /** 참여 가능 하다에 대해 표현할 것을 결정합니다.
    - owner: 관리자만 참여할 수 있습니다.
    - all_member: 모든 멤버는 참여할 수 있습니다. 이 액세스를 설정하면, [도메인]을 참여시킬수 있습니다
     */
    @Json(name = "access_role") val accessRole: String?,
    /** 변경된 파일에 대한 전체 정보 중에서 아래를 가지고 있습니다.
    - first_file_id: 시작되는 파일 아이디
    - last_file_id: 마지막 파일 아이디
     */
    val files: List<ReworkChatChangeFile>?,
    val type: ReworkChatChangeString?,
    @Json(name = "primary_id") val primaryId: ReworkChatChangeString?)
