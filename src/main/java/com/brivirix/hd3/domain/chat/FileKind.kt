/*
 * Enumerates the three file views of a room's file list.
 */
package com.brivirix.hd3.domain.chat

/**
 * The kinds of files a room's file list is browsed by.
 */
enum class FileKind {
    PhotoVideo,
    Files,
    FileLinks,
}
