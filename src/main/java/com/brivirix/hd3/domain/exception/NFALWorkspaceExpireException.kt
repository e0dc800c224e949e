/*
 * Carries only a message; it has no cause or extra fields.
 */
package com.brivirix.hd3.domain.exception

class NFALWorkspaceExpireException(message: String?) : Exception(message)
