/*
 * Declares the server id that chat observers use to match items.
 */
package com.brivirix.hd3.domain.entity

/**
 * A chat item as observers match it: by its server id.
 */
interface ChatBaseItem {
    val serverId: String
}
