/*
 * Keeps photo resizing, clearing Glide's disk cache and HEIF conversion behind one interface.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.platform.cypher.file.IFile

/**
 * The app's image handling.
 */
interface BitmapManager {
    /**
     * The photo scaled down to fit in [maxSize] bytes, or null when it cannot be read.
     */
    fun resizePhotoData(data: ByteArray, maxSize: Int): ByteArray?

    fun clearGlideDiskCache()

    /**
     * The nullable result leaves callers to handle a file that was not converted.
     */
    fun convertHeifToBitmap(file: IFile): IFile?
}
