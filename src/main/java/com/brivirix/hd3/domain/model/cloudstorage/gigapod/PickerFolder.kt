package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * A GIGAPOD folder in the picker; [isAddable] and [isUploadable] tell whether folders may be
 * created and files uploaded in it.
 */
data class PickerFolder(
    val name: String,
    val node: String,
    val nodeh: String,
    val type: String,
    val isAddable: Boolean = true,
    val isUploadable: Boolean = true,
)
