/*
 * Carries an upload's ok flag, errors of any shape and an optional url.
 */
package com.brivirix.service.model

data class UploadUserPhotoFile(
    val ok: Boolean,
    val errors: Any?,
    val url: String?
)
