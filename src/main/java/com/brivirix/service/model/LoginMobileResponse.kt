/*
 * Reply whose redirect_url JSON key maps to a mutable, nullable redirectUrl.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class LoginMobileResponse(@Json(name = "redirect_url") var redirectUrl: String?)
