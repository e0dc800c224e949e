package com.brivirix.hd3.domain.manager

import okhttp3.CertificatePinner
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The public-key pins of the app's servers, with a weaker set to fall back on after a pin change.
 */
interface SSLPinningManager {
    val certificatePinner: CertificatePinner

    /**
     * Whether [e] comes from a pin that changed, so that [changeWeakPinning] and one retry help.
     */
    fun detectUnverifiedSSL(e: SSLPeerUnverifiedException): Boolean

    fun changeWeakPinning()
}
