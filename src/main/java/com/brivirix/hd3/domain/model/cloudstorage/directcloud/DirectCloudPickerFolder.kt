/*
 * Represents a DirectCloud folder as a picker entry; folder is null when no DirectCloud folder
 * record backs the entry.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile

data class DirectCloudPickerFolder(
    override val name: String,
    val datetime: String,
    val folder: CloudStorageFolder?,
) : BasePickerFile
