/*
 * One email's check result: whether the account exists, whether its domain exists (null when
 * absent), and its display name and avatar when present.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatCheckMemberResponse(
        val email: String,
         @Json(name = "avatar_url") val avatarUrl: String?,
        @Json(name = "display_name") val displayName: String?,
        val exists: Boolean,
        @Json(name = "domain_exists") val domainExists: Boolean?)
