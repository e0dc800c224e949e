/*
 * Turns a numeric business code into a named constant, falling back to Unknown.
 */
package com.brivirix.hd3.domain.exception

/**
 * The business code of a REST reply whose `code` is not 200.
 */
enum class NFALResponseCode(val code: Int) {
    Unknown(-1),
    ChatRoomDuplicatedPrimaryId(4091),
    ChatRoomDuplicatedDisplayName(4092),
    ChatRoomNotFound(4041);

    companion object {
        /**
         * Searches values() in order: of(4041) gives ChatRoomNotFound, while of(500) gives
         * Unknown.
         */
        @JvmStatic
        fun of(code: Int): NFALResponseCode = values().firstOrNull { it.code == code } ?: Unknown
    }
}
