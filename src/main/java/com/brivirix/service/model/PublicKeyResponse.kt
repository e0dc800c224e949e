/*
 * Holds a public key and its version, both mutable and nullable.
 */
package com.brivirix.service.model

data class PublicKeyResponse(var version: String?, var publicKey: String?)
