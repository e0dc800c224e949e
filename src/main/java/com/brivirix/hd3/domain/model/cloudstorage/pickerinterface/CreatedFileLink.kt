/*
 * Holds a created link's URL and file name; linkId defaults to null.
 */
package com.brivirix.hd3.domain.model.cloudstorage.pickerinterface

data class CreatedFileLink(val url: String, val fileName: String, val linkId: String? = null)
