/*
 * Declares one factory call that turns an NFMVendor into the ChatAppManager used for it.
 */
package com.brivirix.hd3.domain.chat

import com.brivirix.nfm.NFMVendor

/**
 * Makes the chat manager the workspace calls for: the real one where chat is on, else one that
 * offers no chat.
 */
interface IChatAppFactory {
    fun create(vendor: NFMVendor): ChatAppManager
}
