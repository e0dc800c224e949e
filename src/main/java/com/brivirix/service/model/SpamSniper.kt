/*
 * Moshi reads the JSON key spam_folder into the nullable editable flag, so the JSON key and the
 * property name differ.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class SpamSniper(
    @Json(name = "spam_folder")
    val editable: Boolean?
)
