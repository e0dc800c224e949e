/*
 * Fetches a per-user app configuration in two network steps and stores one chosen entry as a
 * Bundle. getConfigUrl asks the autodiscover endpoint for a config URL for an email address.
 * getAppConfigList and download then post the email to that URL. Both go through
 * configDownloadJson, which unwraps the "data.appconfig" array from a response whose "code" is
 * "200". download picks one entry by id, copies its fields into a Bundle and hands it to
 * AppConfigStore. Every public entry point checks NetworkManager first; a certificate pinning
 * failure ends the attempt with null or false instead of being retried.
 */
package com.brivirix.service.manager

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.manager.ComplianceDownloader
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.manager.SSLPinningManager
import com.brivirix.hd3.domain.restriction.AppConfigId
import com.brivirix.hd3.domain.restriction.AppConfigStore
import com.brivirix.nfm.NFMVendor
import com.brivirix.service.model.AppConfigRequest
import com.brivirix.service.network.RetrofitBuilder
import java.io.IOException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class ReworkAppConfigDownloader(
    private val context: Context,
    private val vendor: NFMVendor,
    private val storage: AppConfigStore,
    private val sslPinningManager: SSLPinningManager,
    private val domainFactory: DomainFactory
) : ComplianceDownloader {

    /**
     * Resolved on first use rather than at construction, so the factory is not asked for a network
     * manager until a download method runs.
     */
    private val networkManager: NetworkManager by lazy {
        domainFactory.getNetworkManager()
    }

    override fun getConfigUrl(emailAddress: String): String? {

        if (TextUtils.isEmpty(emailAddress)) {
            return null
        }

        // Offline is reported as null here, but getAppConfigList and download throw IOException
        // for the same condition.
        if (!networkManager.networkConnected) {
            Timber.e("[appConfig] Config - Network is disconnected!!")
            return null
        }

        return try {
            getConfigUrlInternal(emailAddress)
        } catch (e: SSLPeerUnverifiedException) {
            // A failed pinning check is not retried with weaker pinning.
            null
        }
    }

    /**
     * A certificate pinning failure from configDownloadJson is not caught here and reaches the
     * caller.
     */
    override fun getAppConfigList(configUrl: String?, emailAddress: String): List<AppConfigId> {
        if (configUrl.isNullOrEmpty()) {
            return emptyList()
        }

        if (!networkManager.networkConnected) {
            throw IOException()
        }

        // Both a failed call and a non-"200" response arrive here as null, and either one yields
        // an empty list.
        val json = configDownloadJson(configUrl, emailAddress) ?: return emptyList()

        return ArrayList<AppConfigId>().apply {
            for (index in 0 until json.length()) {
                val item = json.getJSONObject(index)
                val name = item.optString("appconfig_name")
                val id = item.optString("appconfig_id")
                // Entries without both a name and an id are dropped. For example,
                // {"appconfig_id":"7"} with no "appconfig_name" is skipped.
                if (name.isNotEmpty() && id.isNotEmpty()) {
                    add(AppConfigId(id, name))
                }
            }
        }
    }

    override fun download(appConfigId: AppConfigId, configUrl: String?, emailAddress: String): Boolean {
        if (configUrl.isNullOrEmpty()) {
            return false
        }

        if (!networkManager.networkConnected) {
            throw IOException()
        }

        return try {
            configDownloadInternal(appConfigId, configUrl, emailAddress)
        } catch (e: SSLPeerUnverifiedException) {
            // A failed pinning check is not retried with weaker pinning.
            false
        }
    }

    /**
     * Builds the autodiscover request from the default NFAL URL plus the vendor's dev and app
     * query values. It returns the URL nested in the response body, or null when any level of it
     * is missing.
     */
    @Throws(IOException::class)
    private fun getConfigUrlInternal(emailAddress: String): String? {
        val defaultNfalUrl = domainFactory.getNFALManager().defaultNfalUrl
        val server = ServerApi(defaultNfalUrl,
            vendor.environmentDevQuery(defaultNfalUrl),
            vendor.environmentAppQuery()
        )

        Timber.tag("autoDiscover").i("%s,%s,%s", server.baseUrl, server.env, server.app)

        val service = RetrofitBuilder.createAutodiscover(sslPinningManager.certificatePinner, server.baseUrl)
        val call = server.autodiscover(service, emailAddress) ?: return null

        return try {
            val response = call.execute()
            response.body()?.responseData?.url
        } catch (e: SSLPeerUnverifiedException) {
            throw e
        } catch (e: Exception) {
            Timber.wtf(e, "$emailAddress - getConfigUrl")
            throw e
        }
    }

    @Throws(SSLPeerUnverifiedException::class)
    private fun configDownloadJson(configUrl: String, emailAddress: String): JSONArray? {
        val defaultNfalUrl = domainFactory.getNFALManager().defaultNfalUrl
        val server = ServerApi(defaultNfalUrl,
            vendor.environmentDevQuery(defaultNfalUrl),
            vendor.environmentAppQuery()
        )

        // The Retrofit service is rooted at the discovered configUrl and shares the same
        // certificate pinner as autodiscover.
        val service = RetrofitBuilder.createAppConfig(sslPinningManager.certificatePinner, configUrl)
        val call = server.appConfig(service, AppConfigRequest(emailAddress)) ?: return null

        return try {
            val response = call.execute()
            // A missing body becomes an empty string, which fails JSON parsing in getAppConfigJson
            // and so gives null.
            val json = response.body()?.string() ?: ""
            getAppConfigJson(json)
        } catch (e: SSLPeerUnverifiedException) {
            // A failed pinning check is not retried with weaker pinning.
            throw e
        } catch (e: IOException) {
            // Network errors other than pinning are logged and reported as null, which callers
            // read as "no configuration".
            Timber.wtf(e, "$emailAddress - configDownload")
            null
        }
    }

    /**
     * Stores nothing when the download returns null. A successful download with an empty array
     * still saves Bundle.EMPTY and returns true.
     */
    private fun configDownloadInternal(appConfigId: AppConfigId, configUrl: String, emailAddress: String): Boolean {
        val appConfigJson = configDownloadJson(configUrl, emailAddress) ?: return false

        val bundle = createConfig(appConfigId, appConfigJson)
        storage.save(bundle)
        return true
    }

    private fun getAppConfigJson(body: String): JSONArray? {
        try {
            val json = JSONObject(body)
            val code = json.optString("code")

            // optString turns a numeric code into text, so both 200 and "200" pass. Any other
            // value, or a missing code, is logged with the message and gives null.
            if (code != "200") {
                val message = json.optString("message")
                Timber.w("appConfig Error : $code, $message")
                return null
            }

            val data = json.optJSONObject("data")
            return data?.optJSONArray("appconfig")
        } catch (e: JSONException) {
            Timber.d(body)
            return null
        }
    }

    /**
     * Flattens one configuration object into string extras. For
     * [{"appconfig_id":"a"},{"appconfig_id":"b"}], a request for "b" picks the second entry, while
     * "c" or an invalid id picks the first.
     */
    private fun createConfig(appConfigId: AppConfigId, restrictions: JSONArray): Bundle {
        if (restrictions.length() == 0) {
            return Bundle.EMPTY
        }

        // pick the entry matching the requested id, falling back to the first one
        val jsonObject = if (!appConfigId.isInvalid) {
            var json: JSONObject? = null
            for (index in 0 until restrictions.length()) {
                val item = restrictions.getJSONObject(index)
                val id = item.optString("appconfig_id")
                if (id == appConfigId.id) {
                    json = item
                    break
                }
            }
            json ?: restrictions.getJSONObject(0)
        } else {
            restrictions.getJSONObject(0)
        }

        try {
            return Bundle().apply {
                for (key in jsonObject.keys()) {
                    // Every value is stored as its string form, so numbers, booleans and nested
                    // objects all land as text in the Bundle.
                    val value = jsonObject.optString(key)
                    putString(key, value)
                }
            }
        } catch (e: Exception) {
            // Any failure while building the Bundle is logged and Bundle.EMPTY is saved in its
            // place.
            Timber.tag("AppConfig").wtf(e, "AppConfig createConfig error\n")
            e.printStackTrace()
        }
        return Bundle.EMPTY
    }
}
