/*
 * Tracks an upload: Uploading with its progress, Error holding the exception, or Uploaded.
 */
package com.brivirix.hd3.domain.model.drive

sealed class CloudShareLinkState {
    data class Uploading(val progress: Int) : CloudShareLinkState()

    data class Error(val error: Exception) : CloudShareLinkState()

    object Uploaded : CloudShareLinkState()
}
