/*
 * Parses the role name that the server sends.
 */
package com.brivirix.hd3.domain.model.workspace

/**
 * The user's role in the workspace, as the server names it.
 */
enum class WorkspaceRole(val value: String) {
    Owner("owner"),
    Admin("admin"),
    Member("member"),
    Unknown("");

    companion object {
        @JvmStatic
        fun of(value: String?): WorkspaceRole = values().firstOrNull { it.value.equals(value, true) } ?: Unknown
    }
}
