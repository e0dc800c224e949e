package com.brivirix.hd3.domain.manager

/**
 * The app's link previews in chat messages.
 */
interface LinkPreviewManager
