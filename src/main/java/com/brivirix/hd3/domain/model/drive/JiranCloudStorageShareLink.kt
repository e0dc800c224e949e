/*
 * Holds a link made by uploading to DirectCloud or GIGAPOD, with its share options and upload
 * state.
 */
package com.brivirix.hd3.domain.model.drive

import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions

/**
 * A DirectCloud or GIGAPOD share link: its URL [path], the uploaded file's id [uploadedNode] and
 * the content URI [uploadUri] it was uploaded from.
 */
data class JiranCloudStorageShareLink(
    val path: String,
    val name: String,
    val fileSize: Long,
    val storageType: StorageType,
    val uploadUri: String,
    val uploadedNode: String,
    val linkId: String? = null,
    val shareOptions: AttachmentLinkShareOptions?,
    override val state: CloudShareLinkState,
) : CloudShareLink() {
    /**
     * Maps contentUri to uploadUri, so the shared CloudShareLink field always equals the URI the
     * file was uploaded from.
     */
    override val contentUri: String get() = uploadUri
}
