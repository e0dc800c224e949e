/*
 * Payment failures whose message is the error type's name, plus a cause.
 */
package com.brivirix.hd3.domain.exception

class PaymentException(val errorType: PaymentErrorType, cause: Throwable?) : Exception(errorType.name, cause)

enum class PaymentErrorType {
    UnknownError,
}
