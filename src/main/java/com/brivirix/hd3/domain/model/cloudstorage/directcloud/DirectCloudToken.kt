/*
 * Holds a DirectCloud access token and its optional expiry values.
 */
package com.brivirix.hd3.domain.model.cloudstorage.directcloud

data class DirectCloudToken(val access_token: String, val expire: Long?, val expire_timestamp: Long?)
