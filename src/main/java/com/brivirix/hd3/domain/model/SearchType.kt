/*
 * SynapAttachmentInfo stores the chosen constant as its ordinal, so the order of the constants
 * matters.
 */
package com.brivirix.hd3.domain.model

/**
 * How the viewer finds an attachment: in a mail (by message id) or a calendar item (by uid and
 * instance id).
 */
enum class SearchType {
    Email,
    Calendar,
}
