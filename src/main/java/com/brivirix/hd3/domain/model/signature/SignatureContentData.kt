package com.brivirix.hd3.domain.model.signature

/**
 * A signature as the editor holds it: its HTML and the inline images it refers to by content id.
 */
data class SignatureContentData(
    val html: String,
    val inlineImages: Map<String, ByteArray> = emptyMap(),
)
