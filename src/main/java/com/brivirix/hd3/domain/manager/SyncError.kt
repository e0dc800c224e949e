package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.eventbus.NotifySyncError

/**
 * A sync failure the app shows for an account.
 */
data class SyncError(val error: NotifySyncError, val accountId: Long)
