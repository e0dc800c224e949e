/*
 * A mutable record that the storage manager updates in place as the file is prepared and sent.
 */
package com.lansavik.foundation.service.mailstorage.model

/**
 * A file to put in the mail storage: [filename] is the path it is read from. [uploadId] is set
 * once the upload is prepared; [state] follows the upload.
 */
class MailStorageFile(val filename: String, val mimeType: String) {
    var uploadId: String? = null
    /**
     * Starts at progress 0, before any data is sent.
     */
    var state: MailStorageFileUploadState = MailStorageFileUploadState.Uploading(0)
}
