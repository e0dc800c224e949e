/*
 * Tests the app configuration downloader against the server. An e-mail's domain leads to a config
 * path, that path serves a list of configurations, and download saves the chosen one as a bundle
 * in the app's config store. corpConfigs seeds one domain with two configurations, and the tests
 * cover choosing by id, falling back to the first entry, an unknown domain and having no network.
 */
package nfal

import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.restriction.AppConfigId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AppConfigTest : NfalTestBase() {
    /**
     * A getter, so each use reads the downloader from the app at that moment.
     */
    private val downloader get() = app.appConfigDownloader

    /**
     * Two configurations under one path. Only the second has max_attachment, which shows that the
     * saved bundle holds exactly the chosen entry's keys.
     */
    private fun corpConfigs() {
        server.state.configPaths["corp.example"] = "/config/corp/"
        server.state.appConfigs["/config/corp/"] = listOf(
            mapOf("appconfig_id" to "1", "appconfig_name" to "Staff", "allow_chat" to "true"),
            mapOf("appconfig_id" to "2", "appconfig_name" to "Guests", "allow_chat" to "false", "max_attachment" to "10"),
        )
    }

    /** S3: the e-mail's config server is found, its configurations listed, and the one chosen saved. */
    @Test
    fun `S3 download saves the chosen managed configuration`() {
        corpConfigs()

        val configUrl = downloader.getConfigUrl("kim@corp.example")!!
        assertEquals(server.url + "/config/corp/", configUrl)
        assertEquals(listOf(AppConfigId("1", "Staff"), AppConfigId("2", "Guests")), downloader.getAppConfigList(configUrl, "kim@corp.example"))

        assertTrue(downloader.download(AppConfigId("2", "Guests"), configUrl, "kim@corp.example"))
        // Every key of the chosen configuration is saved as a string.
        val bundle = app.appConfigStore.bundle!!
        assertEquals(setOf("appconfig_id", "appconfig_name", "allow_chat", "max_attachment"), bundle.keySet())
        assertEquals("10", bundle.getString("max_attachment"))
    }

    /** S3: an id the server does not list, or none, falls back to the first configuration. */
    @Test
    fun `S3 an unlisted config id takes the first`() {
        corpConfigs()
        val configUrl = downloader.getConfigUrl("kim@corp.example")

        // The bundle is cleared before each id so the check sees only what this download wrote.
        // Both ids end up saving Staff, the first entry.
        for (id in listOf(AppConfigId("9", "Gone"), AppConfigId("", ""))) {
            app.appConfigStore.bundle = null
            assertTrue(downloader.download(id, configUrl, "kim@corp.example"))
            assertEquals("Staff", app.appConfigStore.bundle!!.getString("appconfig_name"))
        }
    }

    /** S3: an unknown domain is refused by autodiscover and by the config server; nothing is saved. */
    @Test
    fun `S3 an unknown config domain gets no configuration`() {
        corpConfigs()
        try {
            // A domain that autodiscover refuses makes getConfigUrl throw ErrorResponse.
            downloader.getConfigUrl("lee@other.example")
            fail()
        } catch (e: NFALException) {
            assertEquals(NFALErrorCode.ErrorResponse, e.errorCode)
        }

        val corpUrl = server.url + "/config/corp/"
        // With a known URL but an e-mail from another domain, the listing is empty and download
        // returns false, leaving the store empty.
        assertTrue(downloader.getAppConfigList(corpUrl, "lee@other.example").isEmpty())
        assertFalse(downloader.download(AppConfigId("1", "Staff"), corpUrl, "lee@other.example"))
        assertNull(app.appConfigStore.bundle)
    }

    /** S3: without a network the config URL is null and the config calls throw. */
    @Test
    fun `S3 offline`() {
        corpConfigs()
        // Offline, getConfigUrl returns null instead of throwing, while getAppConfigList throws
        // IOException. The empty catch is the expected outcome.
        app.network.networkConnected = false
        assertNull(downloader.getConfigUrl("kim@corp.example"))
        try {
            downloader.getAppConfigList(server.url + "/config/corp/", "kim@corp.example")
            fail()
        } catch (e: IOException) {
        }
    }
}
