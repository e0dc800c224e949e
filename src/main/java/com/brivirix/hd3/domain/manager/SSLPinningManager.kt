/*
 * Supplies the OkHttp CertificatePinner that clients install to check server keys.
 */
package com.brivirix.hd3.domain.manager

import okhttp3.CertificatePinner

/**
 * The public-key pins of the app's servers.
 */
interface SSLPinningManager {
    val certificatePinner: CertificatePinner
}
