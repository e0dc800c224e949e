/*
 * Base for unauthenticated REST calls: execute checks connectivity, runs the subclass's
 * executeInternal, and can retry once. createService and createAutodetect build Retrofit clients
 * for the configured URL with the shared certificate pinner and no token.
 */
package com.brivirix.service.api

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.exception.NFALBizBlockException
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.service.network.RetrofitBuilder
import com.brivirix.service.network.ReworkAutodiscoverApi
import com.brivirix.service.network.ReworkServiceApi
import java.util.concurrent.locks.ReentrantLock
import timber.log.Timber

abstract class NFALBaseNoAuthService<P, R>(
    private val serviceUrl: String,
    val domainFactory: DomainFactory,
    private val useRetry: Boolean = false
) {

    private val networkManager = domainFactory.networkManager
    private val sslPinningManager = domainFactory.sslPinningManager

    @Throws(NFALException::class)
    fun execute(param: P): R? {
        try {
            if (!networkManager.networkConnected) {
                throw NFALException(NFALErrorCode.ErrorNetworkIssue)
            }
            return executeInternal(param)
        } catch (e: NFALBizBlockException) {
            if (domainFactory.vendor.isSupportOfficeMailServer) {
                throw NFALBizBlockException(e.code, e.bizStatus, true, e.message, e)
            }
            throw e
        } catch (e: Exception) {
            if (!useRetry) {
                throw e
            }

            if (networkManager.networkConnected) {
                Timber.wtf(e, "retry #1")
                // Only one retry is made, and its failure propagates unhandled.
                return executeInternal(param)
            }

            throw e
        }
    }

    protected fun createService(): ReworkServiceApi {
        val certificatePinner = sslPinningManager.certificatePinner
        val url = serviceUrl
        val tokenInterceptor = null

        return RetrofitBuilder.createService(certificatePinner, url, tokenInterceptor)
    }

    protected fun createAutodetect(): ReworkAutodiscoverApi {
        val certificatePinner = sslPinningManager.certificatePinner
        val url = serviceUrl

        return RetrofitBuilder.createAutodiscover(certificatePinner, url)
    }

    @Throws(NFALException::class)
    protected abstract fun executeInternal(params: P): R?

    companion object {
        val lock = ReentrantLock()
    }
}
