package com.brivirix.service.model

/**
 * Supplies only the URL, passing null as ServerUrl's second constructor argument.
 */
class GatewayServerUrl(serverUrl: String) :
    ServerUrl(serverUrl, null)
