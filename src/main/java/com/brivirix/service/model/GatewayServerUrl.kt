package com.brivirix.service.model

/**
 * The address the attachment-key gateway is called at.
 */
class GatewayServerUrl(serverUrl: String) :
    ServerUrl(serverUrl)
