/*
 * Reports whether the device is online and fetches an account's on-behalf-of token for the given
 * host credentials; a null result carries no token.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.HostAuthEntity
import com.brivirix.hd3.domain.platform.cypher.SecureString

/**
 * The device's connectivity, and the mail provider's on-behalf-of token for an account.
 */
interface NetworkManager {
    val networkConnected: Boolean

    fun retrieveOBOToken(account: AccountEntity, hostAuth: HostAuthEntity): SecureString?
}
