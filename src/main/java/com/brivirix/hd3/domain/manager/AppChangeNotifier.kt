/*
 * Room changes are reported by account id together with room id.
 */
package com.brivirix.hd3.domain.manager

/**
 * Tells the app's screens that data changed.
 */
interface AppChangeNotifier {
    fun notifyChatRoomChange(accountId: Long, chatRoomId: Long)
}
