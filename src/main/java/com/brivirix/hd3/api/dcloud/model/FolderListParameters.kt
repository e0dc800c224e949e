/*
 * JSON body of getFolderList; path may be null.
 */
package com.brivirix.hd3.api.dcloud.model

data class FolderListParameters(val path: String?, val language: String)
