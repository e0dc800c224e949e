/*
 * Holds the values a managed configuration sets. Compliance's fields default to null, while
 * DocViewerServerConfigurations needs both URLs passed, though either may be null.
 */
package com.brivirix.hd3.domain.restriction

/**
 * What a managed configuration sets: the enterprise NFAL server and the document viewer.
 */
data class Compliance(
    val enterpriseServerAddr: String? = null,
    val docViewerServerConfigurations: DocViewerServerConfigurations? = null,
)

data class DocViewerServerConfigurations(
    val gatewayServerUrl: String?,
    val viewerServerUrl: String?,
)
