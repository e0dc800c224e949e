/*
 * Nests exactly one non-null UploadUserPhotoFile under the uploadImageFile property.
 */
package com.brivirix.service.model

data class UploadUserPhotoResponse(
    val uploadImageFile: UploadUserPhotoFile
)
