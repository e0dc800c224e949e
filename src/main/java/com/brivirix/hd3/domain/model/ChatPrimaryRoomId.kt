package com.brivirix.hd3.domain.model

/**
 * The key a room is known by outside its numeric id.
 */
abstract class ChatPrimaryRoomId(val primaryId: String)
