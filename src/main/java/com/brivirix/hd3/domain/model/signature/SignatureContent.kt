package com.brivirix.hd3.domain.model.signature

/**
 * A signature as the server keeps it.
 */
data class SignatureContent(
    val serverId: SignatureServerId,
    val content: SignatureMimeData,
    val title: String,
    val isDefault: Boolean,
)
