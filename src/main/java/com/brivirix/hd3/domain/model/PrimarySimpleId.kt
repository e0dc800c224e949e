/*
 * create wraps any string as a room key without checking or changing it.
 */
package com.brivirix.hd3.domain.model

/**
 * A room key given as it is.
 */
class PrimarySimpleId private constructor(primaryId: String) : ChatPrimaryRoomId(primaryId) {
    companion object {
        fun create(primaryId: String): PrimarySimpleId = PrimarySimpleId(primaryId)
    }
}
