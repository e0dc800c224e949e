/*
 * Wraps a list of SoriExistUser values in its result property.
 */
package com.brivirix.service.model

data class SoriExistUsersResponse(
    val result: List<SoriExistUser>,
)
