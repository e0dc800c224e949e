/*
 * One file's upload is either in progress with a progress number, or failed with an exception.
 */
package com.lansavik.foundation.service.mailstorage.model

sealed class MailStorageFileUploadState {
    data class Uploading(val progress: Int) : MailStorageFileUploadState()

    data class Error(val error: Exception) : MailStorageFileUploadState()
}
