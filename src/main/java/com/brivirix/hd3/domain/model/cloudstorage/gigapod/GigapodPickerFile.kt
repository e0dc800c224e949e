/*
 * Represents a GIGAPOD file as a picker entry, with its parent folder node and optional details.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile

data class GigapodPickerFile(
    override val name: String,
    val dateTime: String,
    val parentNode: String?,
    val file: PickerFile?,
) : BasePickerFile
