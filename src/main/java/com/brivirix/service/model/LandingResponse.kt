/*
 * Moshi maps the JSON key auth_url onto the nullable url field.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class LandingResponse(
        @Json(name = "auth_url") val url: String?
) {
}
