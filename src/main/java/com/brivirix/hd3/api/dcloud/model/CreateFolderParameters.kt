/*
 * JSON body of DirectCloudApi.createFolder: the folder name under a node, plus the language.
 */
package com.brivirix.hd3.api.dcloud.model

data class CreateFolderParameters(val node: String, val name: String, val language: String)
