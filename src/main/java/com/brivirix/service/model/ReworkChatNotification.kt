package com.brivirix.service.model

/**
 * {
 * 	"enabled": true,
 * 	"message": true,
 * 	"reaction": true,
 * 	"mention": true
 * }
 */
data class ReworkChatNotification(
    val enabled: Boolean,
    val message: Boolean,
    val reaction: Boolean,
    val mention: Boolean
)
