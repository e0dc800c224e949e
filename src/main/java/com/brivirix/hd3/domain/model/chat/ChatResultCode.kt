/*
 * Codes a FailedWithCode result reports, such as a duplicate name.
 */
package com.brivirix.hd3.domain.model.chat

enum class ChatResultCode {
    Success,
    ErrorUnexpected,
    ErrorDuplicateName,
}
