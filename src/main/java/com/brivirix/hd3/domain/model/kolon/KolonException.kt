package com.brivirix.hd3.domain.model.kolon

/**
 * A viewer failure: -100 the gateway gave no key, -300 a missing setting or record, -400 missing
 * credentials.
 */
class KolonException(val code: Int, message: String? = null, val detail: String? = null) : Exception(message ?: "$code")
