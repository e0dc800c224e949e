/*
 * An IOException that carries the business-block code, thrown by the 494 interceptor.
 */
package com.brivirix.service.network

import java.io.IOException

class NFALBizBlockIOException(val code: Int) : IOException("biz block $code")
