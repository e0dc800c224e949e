package com.brivirix.hd3.domain.model.chat

/**
 * The stored file an upload replaces.
 */
data class ReplaceFile(val digest: String)
