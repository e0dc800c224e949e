/*
 * Gets an access token with the given credentials. On success it saves the login request, the
 * token and the login id, caches the token, and replaces directCloudApiService with a new instance
 * that carries that token. Order matters: the service is rebuilt only after cachedAccessToken is
 * set, and later calls on this manager go through the new instance.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.dcloud.model.TokenParameters
import com.brivirix.hd3.api.dcloud.network.DirectCloudApiService
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.CloudStorageLogin
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.DirectCloudToken
import com.brivirix.hd3.domain.model.cloudstorage.directcloud.LoginRequest

internal suspend fun DirectCloudManagerImpl.login(loginRequest: LoginRequest): CloudStorageLogin {
    // A missing id or password becomes an empty string. That defaulted id is what reaches
    // updateAPIByLoginId and the rebuilt service.
    val tokenParameters = TokenParameters(
        service = loginRequest.service,
        serviceKey = loginRequest.service_key,
        companyCode = loginRequest.companyCode,
        id = loginRequest.id ?: "",
        password = loginRequest.password ?: "",
        language = language
    )

    directCloudApiService.updateAPIByLoginId(tokenParameters.id)

    val response = directCloudApiService.getToken(tokenParameters)
    if (response.isSuccessful) {
        val resultResponse = response.body()!!
        return if (resultResponse.success) {
            preferenceRepository.setDirectCloudLogin(loginRequest)
            preferenceRepository.setDirectToken(
                DirectCloudToken(
                    access_token = resultResponse.access_token,
                    expire = resultResponse.expire,
                    expire_timestamp = resultResponse.expire_timestamp
                )
            )
            // This is set before the constructor below so that the new service gets this token and
            // not the previous one.
            cachedAccessToken = resultResponse.access_token
            // This stores the raw loginRequest.id, which may be null, not the defaulted
            // tokenParameters.id.
            preferenceRepository.setDirectCloudLoginId(loginRequest.id)
            directCloudApiService = DirectCloudApiService(
                appDeviceId = deviceIdManager.deviceIdDcloud,
                appDeviceName = environmentManager.getDeviceName(),
                appOsVersion = environmentManager.osVersion,
                appVersion = environmentManager.appVersion(),
                accessToken = cachedAccessToken,
                loginId = tokenParameters.id
            )
            CloudStorageLogin(true)

        } else {
            throw responseFail(
                resultResponse.result_code,
                resultResponse.all
            )
        }

    } else {
        throw NFALException(
            NFALErrorCode.ErrorNetworkIssue,
            response.toString(),
            NxHttpResponseException(response.code(), response.message())
        )
    }
}
