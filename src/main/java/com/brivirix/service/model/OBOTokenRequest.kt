/*
 * Sends the non-null accessToken field under the JSON key obo_token.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class OBOTokenRequest(
        @Json(name = "obo_token") val accessToken: String
) {}
