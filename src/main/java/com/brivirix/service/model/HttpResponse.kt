/*
 * Generic response contract: a nullable payload plus a success flag that implementers supply.
 */
package com.brivirix.service.model

interface HttpResponse<DATA> {
    val responseData: DATA?
    val isReworkSuccessful: Boolean
}
