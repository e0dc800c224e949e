/*
 * Wraps a list of email strings in one immutable value.
 */
package com.brivirix.service.model

data class SoriExistUsersRequest(
    val emails: List<String>,
)
