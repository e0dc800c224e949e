/*
 * Holds the node and name of a created GIGAPOD folder.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

data class GigapodCloudCreateFolderResponse(val node: String, val name: String)
