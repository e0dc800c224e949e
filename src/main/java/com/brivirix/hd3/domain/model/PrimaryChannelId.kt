/*
 * create prefixes a random UUID with channel-, so every call yields a new unique key.
 */
package com.brivirix.hd3.domain.model

import java.util.UUID

/**
 * The key of a new channel, made on the client.
 */
class PrimaryChannelId private constructor(primaryId: String) : ChatPrimaryRoomId(primaryId) {
    companion object {
        fun create(): PrimaryChannelId = PrimaryChannelId("channel-${UUID.randomUUID()}")
    }
}
