/*
 * Request body with no Json annotation, so keyword is serialized under its own name.
 */
package com.brivirix.service.model

data class ReworkChatSearchMemberRequest (
    val keyword: String
)
