/*
 * Paired with each address in ChatRemoteRoom.memberEmails when asking for a room to be created.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * Whether an address is a chat user (Yes), can be invited from the workspace's domain (Pending), or
 * neither (No).
 */
enum class ChatFindMemberStatus {
    Yes,
    Pending,
    No,
}
