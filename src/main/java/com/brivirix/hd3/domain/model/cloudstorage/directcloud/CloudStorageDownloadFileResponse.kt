/*
 * Holds the Uri of a file downloaded from DirectCloud.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

import android.net.Uri

data class CloudStorageDownloadFileResponse(val uri: Uri)
