/*
 * Request body whose key list Moshi serializes as temp_digests.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReplaceFileUploadCancelRequest constructor(
        @Json(name = "temp_digests") val cancelFileKeyList: List<String>
)
