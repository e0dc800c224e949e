/*
 * Uploads a photo for a logged-in account as a GraphQL multipart form and returns the URL the
 * server assigns. The form has three parts in order: the mutation text, a map linking the file
 * part to the mutation's file variable, and the file itself. A successful reply yields the URL. A
 * 401 raises AuthenticationFailedException, and any other failure raises an NFALException.
 */
package com.brivirix.service.api

import android.content.Context

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.chat.file.asRequestBody

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import java.net.HttpURLConnection

class NFALUploadPhotoService constructor(
    val context: Context,
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALUploadPhotoService.Param, String>(serviceUrl, domainFactory) {
    override fun executeInternal(account: AccountEntity, params: Param): String {
        val service = createService(account)

        val fileName = params.fileName
        val file = params.file
        // The MIME type is looked up from the file name's extension; if toMediaTypeOrNull cannot
        // parse it, the file part is sent without a content type.
        val mimeType = MimeTable.getMimeType(fileName)

        // GraphQL multipart upload: operations, map, then the file part
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)

        // variables.file is deliberately null; the server fills it from the part named in the map
        // that follows.
        var operations = "{\"operationName\":\"UploadImageFile\",\"query\":\"mutation UploadImageFile(\$file: Upload!) {\\n  uploadImageFile(file: \$file) {\\n    url\\n    ok\\n    errors\\n  }\\n}\\n\",\"variables\":{\"file\":null}}"

        body.addFormDataPart("operations", operations)

        // The key "1" must equal the name of the file part added below, or the server cannot link
        // the upload to variables.file.
        operations = "{\"1\":[\"variables.file\"]}"
        body.addFormDataPart("map", operations)

        body.addFormDataPart("1", fileName, file.asRequestBody(mimeType.toMediaTypeOrNull()))

        val response = service.uploadUserPhoto(body.build()).execute()

        if (response.isSuccessful) {
            // A 2xx reply with no body is reported as ErrorNetworkIssue, carrying the HTTP code
            // and message.
            val apiResult = response.body() ?: throw NFALException(
                NFALErrorCode.ErrorNetworkIssue,
                response.toString(),
                NxHttpResponseException(response.code(), response.message())
            )

            // A null at any step of data.uploadImageFile.url gives ErrorUploadUserPhoto; the ok
            // and errors fields requested by the query are not read.
            return apiResult.data?.uploadImageFile?.url
                ?: throw NFALException(NFALErrorCode.ErrorUploadUserPhoto)
        }

        // Only 401 gets its own exception type so callers can re-authenticate; every other status
        // becomes ErrorUnknown.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw AuthenticationFailedException(response.message())
        }

        throw NFALException(NFALErrorCode.ErrorUnknown)
    }


    /**
     * fileName serves both as the MIME lookup key and as the filename sent in the file part.
     */
    data class Param constructor(
        val fileName: String,
        val file: IFile
    )
}
