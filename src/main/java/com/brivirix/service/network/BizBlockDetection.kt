/*
 * Reads an integer "code" field from a JSON body and decides whether it is one of the
 * business-block codes.
 */
package com.brivirix.service.network

import org.json.JSONObject

fun parseNfalBizCode(body: String?): Int? {
    if (body.isNullOrBlank()) return null
    return try {
        val json = JSONObject(body)
        // A missing field, a non-numeric value or a literal -1 all yield null, and malformed JSON
        // is caught below.
        if (json.has("code")) json.optInt("code", -1).takeIf { it != -1 } else null
    } catch (e: Exception) {
        null
    }
}

fun normalizeBiz494Code(code: Int?): Int? {
    return when (code) {
        // A body code of 494 maps to 711, so it counts as a block.
        494 -> 711
        else -> code
    }
}

fun isNfalBizCode(code: Int?): Boolean {
    return when (code) {
        710,
        711,
        712,
        713 -> true
        else -> false
    }
}
