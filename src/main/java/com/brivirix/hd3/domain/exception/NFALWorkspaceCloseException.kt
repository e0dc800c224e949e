/*
 * An exception type that holds a message and nothing else.
 */
package com.brivirix.hd3.domain.exception

class NFALWorkspaceCloseException(message: String?) : Exception(message)
