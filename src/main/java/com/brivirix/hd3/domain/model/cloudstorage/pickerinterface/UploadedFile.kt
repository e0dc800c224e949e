/*
 * Holds an uploaded file's name and size text.
 */
package com.brivirix.hd3.domain.model.cloudstorage.pickerinterface

data class UploadedFile(val name: String, val sizeText: String)
