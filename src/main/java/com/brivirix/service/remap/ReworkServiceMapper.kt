/*
 * Maps an auto-detect server response into the domain NFALAutoDetectedServer, converting each raw
 * incoming and outgoing host field through the matching domain of() factory.
 */
package com.brivirix.service.remap

import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectAuthType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectHostAuth
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectServerType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectSocketType
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectUserName
import com.brivirix.hd3.domain.model.nfal.NFALAutoDetectedServer
import com.brivirix.service.model.AutoDetectResponse

fun AutoDetectResponse.toResult(): NFALAutoDetectedServer? {
    // An unrecognised type makes NFALAutoDetectServerType.of return null, and the whole result is
    // then null, so callers get no server at all rather than one with an unknown type.
    val type = NFALAutoDetectServerType.of(this.type) ?: return null
    val serverUrl = this.serverUrl
    // A missing incoming or outgoing block stays null in the result. Both blocks are mapped field
    // by field in the same way, with port passed through unchanged.
    val incoming = this.incomingServer?.let {
        NFALAutoDetectHostAuth(
            hostName = it.hostName,
            userName = NFALAutoDetectUserName.of(it.userName),
            socketType = NFALAutoDetectSocketType.of(it.socketType),
            authType = NFALAutoDetectAuthType.of(it.authType),
            port = it.port
        )
    }
    val outgoing = this.outgoingServer?.let {
        NFALAutoDetectHostAuth(
            hostName = it.hostName,
            userName = NFALAutoDetectUserName.of(it.userName),
            socketType = NFALAutoDetectSocketType.of(it.socketType),
            authType = NFALAutoDetectAuthType.of(it.authType),
            port = it.port
        )
    }
    return NFALAutoDetectedServer(
        serverType = type,
        serverUrl = serverUrl,
        incomingServer = incoming,
        outgoingServer = outgoing
    )
}
