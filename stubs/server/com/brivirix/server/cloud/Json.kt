// Stand-in helper: JSON and multipart reading for the cloud stand-in servers (test scope).
package com.brivirix.server.cloud

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

private val mapAdapter = Moshi.Builder().build()
    .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

/** The request's JSON object body. */
fun RecordedRequest.json(): Map<String, Any?> = mapAdapter.fromJson(body.clone().readUtf8()) ?: emptyMap()

fun jsonResponse(value: Any?, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(anyAdapter.toJson(value))

/** A form field of an application/x-www-form-urlencoded body, or a query parameter. */
fun RecordedRequest.param(name: String): String? =
    requestUrl?.queryParameter(name) ?: okhttp3.HttpUrl.Builder().scheme("http").host("x")
        .encodedQuery(body.clone().readUtf8()).build().queryParameter(name)

/** A multipart part: its fields by name and the uploaded file's name and bytes. */
class Multipart(val fields: Map<String, String>, val fileName: String?, val bytes: ByteArray?)

fun RecordedRequest.multipart(): Multipart {
    val boundary = getHeader("Content-Type")!!.substringAfter("boundary=")
    val fields = mutableMapOf<String, String>()
    var fileName: String? = null
    var bytes: ByteArray? = null
    MultipartReader(body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"] ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val data = Buffer().also { part.body.readAll(it) }.readByteArray()
            if (file != null) {
                fileName = file
                bytes = data
            } else {
                fields[name] = String(data)
            }
        }
    }
    return Multipart(fields, fileName, bytes)
}

fun sizeText(size: Long): String = if (size < 1024) "$size B" else "${(size + 1023) / 1024} KB"

/** "a.pdf" -> "a (1).pdf" while [taken] says the name is in use. */
fun freeName(name: String, taken: (String) -> Boolean): String {
    if (!taken(name)) return name
    val base = name.substringBeforeLast('.')
    val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
    var n = 1
    while (taken("$base ($n)$ext")) n++
    return "$base ($n)$ext"
}
