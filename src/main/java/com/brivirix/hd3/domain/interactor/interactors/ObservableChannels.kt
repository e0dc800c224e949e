package com.brivirix.hd3.domain.interactor.interactors

import com.brivirix.hd3.domain.repository.ChatAppRepository

/**
 * Watches the list of channels.
 */
class ObservableChannels(val chatRepository: ChatAppRepository) : ObservableReworkChat(-1L, ChatBroadcastType.Channel, null)
