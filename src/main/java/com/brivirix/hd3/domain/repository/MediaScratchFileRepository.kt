package com.brivirix.hd3.domain.repository

import android.net.Uri

/**
 * Copies the app made of picked media before sending them.
 */
interface MediaScratchFileRepository {
    fun clearTempFiles(uri: Uri)
}
