package com.brivirix.hd3.domain.model

import com.brivirix.hd3.domain.platform.cypher.SecureString

/**
 * A Microsoft Graph access token and its expiry (epoch seconds).
 */
data class GraphToken(val accessToken: SecureString?, val expiresInSeconds: Long)
