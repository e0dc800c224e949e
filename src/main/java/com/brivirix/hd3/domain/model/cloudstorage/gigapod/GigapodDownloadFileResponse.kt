/*
 * Holds the Uri of a file downloaded from GIGAPOD.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

import android.net.Uri

data class GigapodDownloadFileResponse(val uri: Uri)
