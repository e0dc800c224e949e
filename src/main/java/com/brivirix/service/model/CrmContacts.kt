/*
 * Moshi maps the JSON key editable_by_user to a nullable editable flag.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class CrmContacts(@Json(name = "editable_by_user") val editable: Boolean?)
