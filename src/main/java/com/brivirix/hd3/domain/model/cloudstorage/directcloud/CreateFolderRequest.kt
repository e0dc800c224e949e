/*
 * Asks DirectCloud to create the folder name inside the folder node.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CreateFolderRequest(val node: String, val name: String)
