/*
 * Callers switch on the constant to choose what to fetch.
 */
package com.brivirix.hd3.domain.model.chat

/**
 * What of a chat file is downloaded: its preview, the file, or a room's photo.
 */
enum class ChatDownloadType {
    FilePreview,
    File,
    ChatRoomPhoto,
}
