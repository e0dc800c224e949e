/*
 * Holds whether a DirectCloud log-in succeeded.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class CloudStorageLogin(val success: Boolean)
