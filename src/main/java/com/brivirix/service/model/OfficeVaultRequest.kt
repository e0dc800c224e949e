/*
 * Holds a query over the listed user emails, plus a document count and model name, under
 * snake_case JSON keys.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class OfficeVaultRequest(
    @Json(name = "user_emails") val emails: List<String> ,
    val query: String,
    @Json(name = "num_docs") val numDocs: Int,
    @Json(name = "llm_model") val llmModel: String)
