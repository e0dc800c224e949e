/*
 * Represents a GIGAPOD folder as a picker entry backed by an optional PickerFolder.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile

data class GigapodPickerFolder(override val name: String, val datetime: String, val folder: PickerFolder?) : BasePickerFile
