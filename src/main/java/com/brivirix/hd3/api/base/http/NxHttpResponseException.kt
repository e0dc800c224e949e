package com.brivirix.hd3.api.base.http

import java.io.IOException

/**
 * An HTTP reply with a status the caller did not expect.
 */
class NxHttpResponseException(val statusCode: Int, message: String?) : IOException("$statusCode $message")
