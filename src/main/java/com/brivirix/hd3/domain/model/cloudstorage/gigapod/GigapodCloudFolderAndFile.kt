/*
 * Groups one GIGAPOD folder listing into nested Folder and File entries.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * The folders and files in the GIGAPOD folder [node].
 */
data class GigapodCloudFolderAndFile(
    val node: String,
    val folders: List<Folder>,
    val files: List<File>,
) {
    /**
     * Each subfolder keeps node and nodeh as given; PickerFolder holds the same pair.
     */
    data class Folder(val name: String, val datetime: String, val node: String, val nodeh: String, val type: String)

    /**
     * Each file carries its id, a numeric size and the size as text.
     */
    data class File(
        val id: String,
        val name: String,
        val size: Long,
        val sizetext: String,
        val datetime: String,
        val extension: String,
    )
}
