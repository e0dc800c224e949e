package com.brivirix.hd3.domain.exception

import com.brivirix.hd3.domain.model.workspace.WorkspaceActivate

/**
 * The server blocked the workspace with a business [code] (710-713); [officeMail] is set where an
 * office-mail vendor is to report it rather than expire the workspace.
 */
class NFALBizBlockException(
    val code: Int,
    val bizStatus: WorkspaceActivate,
    val officeMail: Boolean = false,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
