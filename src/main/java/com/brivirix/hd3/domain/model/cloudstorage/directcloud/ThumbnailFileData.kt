/*
 * Names a cached thumbnail by its file id and file name.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

/**
 * A cached thumbnail, stored as "<fileId>-<fileName>".
 */
data class ThumbnailFileData(val fileId: String, val fileName: String) {
    companion object {
        /**
         * Splits at the first '-' only: "12-a-b.png" gives "12" and "a-b.png". With no '-', both
         * parts are the whole name.
         */
        fun parseThumbnailFileData(name: String): ThumbnailFileData =
            ThumbnailFileData(name.substringBefore('-'), name.substringAfter('-'))
    }
}
