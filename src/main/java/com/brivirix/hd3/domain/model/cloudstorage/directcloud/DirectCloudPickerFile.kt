package com.brivirix.hd3.domain.model.cloudstorage.directcloud

import com.brivirix.hd3.domain.model.cloudstorage.pickerinterface.BasePickerFile

/**
 * A file in the picker; [thumbnail] is the path of its cached thumbnail, if any.
 */
data class DirectCloudPickerFile(
    override val name: String,
    val datetime: String,
    val folderNode: String?,
    val file: CloudStorageFile?,
    val thumbnail: String?,
) : BasePickerFile
