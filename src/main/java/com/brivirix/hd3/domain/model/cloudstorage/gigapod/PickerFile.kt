/*
 * Describes a GIGAPOD file shown in the picker.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

data class PickerFile(
    val id: String,
    val name: String,
    val size: Long,
    val sizeText: String,
    val datetime: String,
    val extension: String,
)
