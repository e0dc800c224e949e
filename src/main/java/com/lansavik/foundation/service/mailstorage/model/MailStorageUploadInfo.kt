/*
 * Pairs a file name with the upload id reserved for it.
 */
package com.lansavik.foundation.service.mailstorage.model

data class MailStorageUploadInfo(val filename: String, val uploadId: String)
