/*
 * value is the direction word placed after a field in sort queries.
 */
package com.brivirix.hd3.domain.model.chat

enum class ChatItemSort(val value: String) {
    Asc("asc"),
    Desc("desc"),
}
