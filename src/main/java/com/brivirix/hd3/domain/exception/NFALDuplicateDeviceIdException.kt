/*
 * An exception type that carries only a message, with no cause.
 */
package com.brivirix.hd3.domain.exception

class NFALDuplicateDeviceIdException(message: String?) : Exception(message)
