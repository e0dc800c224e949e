/*
 * A Read-kind change signal for a single room, with a null parent.
 */
package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.repository.ChatAppRepository

class ObservableChatRead(val accountId: Long, chatRoomId: Long, val chatRepository: ChatAppRepository) :
    ObservableReworkChat(chatRoomId, ChatBroadcastType.Read, null)
