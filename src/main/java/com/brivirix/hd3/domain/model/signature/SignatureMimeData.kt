package com.brivirix.hd3.domain.model.signature

/**
 * A signature as the HTML text the server keeps.
 */
data class SignatureMimeData(val content: String)
