/*
 * Lists the kinds of sync error to notify; AuthError is the only one.
 */
package com.brivirix.hd3.domain.model.eventbus

enum class NotifySyncError {
    AuthError,
}
