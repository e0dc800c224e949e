package com.brivirix.hd3.domain.model.signature

/**
 * A signature's global id on the server.
 */
data class SignatureServerId(val id: String)
