/*
 * isInvalid depends on id alone, so a name does not make an empty id valid.
 */
package com.brivirix.hd3.domain.restriction

/**
 * A managed app configuration of the organisation; an empty id names none.
 */
data class AppConfigId(val id: String, val name: String) {
    val isInvalid: Boolean get() = id.isEmpty()
}
