package com.brivirix.hd3.domain.manager

/**
 * The app's @mention handling in chat messages.
 */
interface MentionManager
