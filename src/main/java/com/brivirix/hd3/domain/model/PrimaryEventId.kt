/*
 * The private constructor forces creation through create, which wraps the given event key
 * unchanged.
 */
package com.brivirix.hd3.domain.model

/**
 * The key of a calendar room: the event it belongs to.
 */
class PrimaryEventId private constructor(primaryId: String) : ChatPrimaryRoomId(primaryId) {
    companion object {
        fun create(primaryId: String): PrimaryEventId = PrimaryEventId(primaryId)
    }
}
