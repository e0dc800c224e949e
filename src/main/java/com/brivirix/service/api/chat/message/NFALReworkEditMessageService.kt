/*
 * Edits an existing chat message. It turns the parameter's remote files into attachment request
 * objects and builds an edit request holding both the raw content and a plain-text form of it,
 * then sends that request to the chat service in one synchronous call. The server's updated flag
 * is returned; a successful response without body or data throws, and any non-2xx response goes to
 * the shared error helper.
 */
package com.brivirix.service.api.chat.message

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.StringManager
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatReply
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.AttachmentType
import com.brivirix.service.model.ReworkChatEditMessageRequest

class NFALReworkEditMessageService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkEditMessageService.Param, Boolean>(serviceUrl, domainFactory, true) {

    private val stringManager: StringManager = domainFactory.stringManager

    data class Param(val roomId: Long, val messageId: String,
                     val content: String, val files: List<ChatRemoteFile>, val previewUrl: String?,
                     val chatReply: ChatReply?, val type: ChatItemType,
                     val mentions: List<MentionMember>?)

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val content = params.content
        val previewUrl = params.previewUrl
        val type = params.type.value

        /**
         * Each file becomes an uploaded-file attachment when its fileLink is null or empty and a
         * link attachment otherwise; for instance a file with a null link is sent as FILETYPE_FILE
         * with its key, size, dimension and verify values, and a missing replaceFileKey goes out
         * as an empty string rather than null.
         */
        val files = params.files.map { chatRemoteFile ->
            chatRemoteFile.fileLink.run {
                if (isNullOrEmpty()) {
                    AttachmentType.ReworkChatAttachmentRequest(
                            AttachmentType.FILETYPE_FILE,
                            chatRemoteFile.fileName,
                            chatRemoteFile.key,
                            chatRemoteFile.fileSize,
                            chatRemoteFile.fileType,
                            chatRemoteFile.dimension,
                            chatRemoteFile.verify,
                            chatRemoteFile.replaceFileKey.orEmpty()
                    )
                } else {
                    // The non-null assertion holds here because this branch runs only when
                    // isNullOrEmpty returned false.
                    AttachmentType.ReworkChatFileLinkRequest(
                            AttachmentType.FILETYPE_LINK,
                            chatRemoteFile.fileLink!!,
                            chatRemoteFile.storageProvider,
                            chatRemoteFile.fileName,
                            chatRemoteFile.fileSize,
                            chatRemoteFile.fileType
                    )
                }
            }
        }

        /**
         * Content is passed twice, once as given and once after stringManager.chatMessageToText,
         * so the server receives both forms.
         */
        val request = ReworkChatEditMessageRequest(
                content,
                stringManager.chatMessageToText(params.content),
                previewUrl,
                files,
                null,
                type,
                params.mentions)

        /**
         * The second argument is true only when the edit carries no reply; chatReply is not
         * otherwise read in this method.
         */
        val service = createChat(account, params.chatReply == null)
        val response = service.editMessage(params.roomId, params.messageId, request).execute()

        if (response.isSuccessful) {
            val body = response.body()
                    ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                            NxHttpResponseException(response.code(), response.message()))
            val result = body.responseData
                    ?: throw throwNetworkIssue(response)

            return result.isUpdated
        }
        response.throwError()
    }
}
