/*
 * Names the attachment targets by which share links and share options are keyed.
 */
package com.brivirix.hd3.domain.model.drive

/**
 * Where an attachment is uploaded to be sent as a link; [None] keeps it in the mail.
 */
enum class StorageType {
    None,
    DirectCloud,
    GIGAPOD,
    OfficeMailStorage,
}
