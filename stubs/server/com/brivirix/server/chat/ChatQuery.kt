// Stand-in for the chat server's query language (part of the chat stand-in server): `filters` of
// the form `<field> <op> <value>` (eq, ne, gt, lt, like, re; `<field> options i` makes like
// ignore case) and `sort` of the form `<field> asc|desc`, applied to the JSON the server sends.
package com.brivirix.server.chat

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

internal object ChatQuery {
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun time(millis: Long): String = format().format(millis)

    /**
     * A time the server wrote, or null when [text] is not one.
     */
    fun parseTime(text: String): Long? = runCatching { format().parse(text)?.time }.getOrNull()

    /**
     * The values at a dotted [path]; arrays on the way give one value per element.
     */
    fun values(obj: JSONObject, path: String): List<Any?> {
        var current: List<Any?> = listOf(obj)
        for (name in path.split('.')) {
            current = current.flatMap { node ->
                when (val value = (node as? JSONObject)?.opt(name)) {
                    is JSONArray -> (0 until value.length()).map { value.opt(it) }
                    null, JSONObject.NULL -> emptyList()
                    else -> listOf(value)
                }
            }
        }
        return current
    }

    private fun compare(value: Any?, other: String): Int {
        val text = when (value) {
            is Boolean -> if (value) "1" else "0"
            else -> value.toString()
        }
        val number = text.toDoubleOrNull()
        val otherNumber = other.toDoubleOrNull()
        if (number != null && otherNumber != null) return number.compareTo(otherNumber)
        val time = parseTime(text)
        val otherTime = parseTime(other)
        if (time != null && otherTime != null) return time.compareTo(otherTime)
        return text.compareTo(other)
    }

    /**
     * Whether [obj] meets every filter; [prefix] is dropped from the fields first.
     */
    fun matches(obj: JSONObject, filters: List<String>, prefix: String = ""): Boolean {
        val ignoreCase = filters.any { it.endsWith(" options i") }
        return filters.filterNot { it.endsWith(" options i") }.all { filter ->
            val parts = filter.split(' ', limit = 3)
            if (parts.size < 3) return@all true
            val (field, op, arg) = parts
            val values = values(obj, field.removePrefix(prefix))
            when (op) {
                "eq" -> values.any { compare(it, arg) == 0 }
                "ne" -> values.none { compare(it, arg) == 0 }
                "gt" -> values.any { compare(it, arg) > 0 }
                "lt" -> values.any { compare(it, arg) < 0 }
                "like" -> values.any { it.toString().contains(arg, ignoreCase) }
                "re" -> values.any { Regex(arg).containsMatchIn(it.toString()) }
                else -> true
            }
        }
    }

    /**
     * [items] filtered, sorted by [sort] and paged by [skip] and [limit]; fields are looked up in
     * [select] of each item.
     */
    fun page(
        items: List<JSONObject>,
        filters: List<String>,
        sort: String?,
        skip: Int,
        limit: Int,
        prefix: String = "",
        select: (JSONObject) -> JSONObject = { it }
    ): List<JSONObject> {
        var result = items.filter { matches(select(it), filters, prefix) }
        if (sort != null) {
            val (field, direction) = (sort.split(' ') + "asc").take(2)
            val sign = if (direction == "desc") -1 else 1
            result = result.sortedWith { a, b ->
                val x = values(select(a), field).firstOrNull()
                val y = values(select(b), field).firstOrNull()
                when {
                    x == null && y == null -> 0
                    x == null -> 1
                    y == null -> -1
                    else -> sign * compare(x, y.toString())
                }
            }
        }
        return result.drop(skip).take(limit)
    }
}
