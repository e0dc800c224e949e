/*
 * Lets folders and files from every storage share one list type.
 */
package com.brivirix.hd3.domain.model.cloudstorage.pickerinterface

/**
 * A folder or file shown in a cloud-storage picker.
 */
interface BasePickerFile {
    val name: String
}
