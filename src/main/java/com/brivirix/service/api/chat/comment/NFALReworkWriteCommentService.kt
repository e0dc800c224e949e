/*
 * Posts a chat comment under a parent item in a room and turns the server's answer into a domain
 * comment. Param values are mapped into a ReworkChatCommentRequest: each file becomes either an
 * uploaded-file attachment or an external link, the content is also sent as plain text, and an
 * optional reply is attached. The call is synchronous. A successful payload is mapped back into
 * ChatRemoteComment, mixing server-assigned fields with values kept from Param, while missing
 * bodies and error statuses end in exceptions.
 */
package com.brivirix.service.api.chat.comment

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatCommentEntity
import com.brivirix.hd3.domain.entity.toChatReply
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.extension.toChatDateLong
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemParentType
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatRemoteComment
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.AttachmentResponse
import com.brivirix.service.model.AttachmentType
import com.brivirix.service.model.ReworkChatCommentRequest
import com.brivirix.service.remap.toReplyRequest

class NFALReworkWriteCommentService(
    serviceUrl: String,
    domainFactory: DomainFactory
) :
    NFALBaseService<NFALReworkWriteCommentService.Param, ChatRemoteComment>(
        serviceUrl,
        domainFactory,
        true
    ) {

    /**
     * clientId is sent to the server and also copied into the result as clientKey, and roomId with
     * parentId choose the endpoint path.
     */
    data class Param(
        val roomId: Long,
        val sender: String,
        val parentId: String,
        val content: String,
        val clientId: String,
        val previewUrl: String?,
        val type: ChatItemType,
        val chatReply: ChatCommentEntity?,
        val files: List<ChatRemoteFile>?,
        val mentions: List<MentionMember>?
    )

    private val stringManager = domainFactory.stringManager

    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteComment {
        val service = createChat(account)
        val messageContent = params.content
        val clientId = params.clientId
        val previewUrl = params.previewUrl
        val messageType = params.type.value

        // A null files list stays null in the request. A file with a null or empty fileLink is
        // sent as FILETYPE_FILE with its key, dimension, verify and replaceFileKey (null becomes
        // an empty string). Any other file is sent as FILETYPE_LINK with its link and storage
        // provider.
        val files = params.files?.map {
            if (it.fileLink.isNullOrEmpty()) {
                AttachmentType.ReworkChatAttachmentRequest(
                    AttachmentType.FILETYPE_FILE,
                    it.fileName,
                    it.key,
                    it.fileSize,
                    it.fileType,
                    dimension = it.dimension,
                    verify = it.verify,
                    replaceFileKey = it.replaceFileKey.orEmpty()
                )
            } else {
                // fileLink is non-null here, because this branch is reached only when it is
                // non-empty.
                AttachmentType.ReworkChatFileLinkRequest(
                    AttachmentType.FILETYPE_LINK,
                    it.fileLink!!,
                    it.storageProvider,
                    it.fileName,
                    it.fileSize,
                    it.fileType
                )
            }
        }

        val reply = params.chatReply?.toReplyRequest()
        // The request carries both the raw content and this text form produced by stringManager.
        val body = stringManager.chatMessageToText(params.content)
        val request =
            ReworkChatCommentRequest(
                clientId,
                messageType,
                messageContent,
                body,
                previewUrl,
                files,
                reply,
                params.mentions
            )
        // execute() blocks the calling thread until the HTTP response arrives.
        val response =
            service.writeComment(params.roomId, params.parentId, request)
                .execute()

        if (response.isSuccessful) {
            // A successful status with an empty body is reported as ErrorNetworkIssue, wrapping
            // the HTTP code and message.
            val apiBase = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(response.code(), response.message())
                )
            // A body without responseData is likewise turned into a network-issue error.
            val responseData =
                apiBase.responseData ?: throw throwNetworkIssue(response)

            val commentId = responseData.commentId
            val key = responseData.objectId
            val parentType = ChatItemParentType.of(responseData.objectType)
            val content = responseData.content
            val sender = responseData.sender
            // receivedTime and sentTime both come from createdTime, so the two values are always
            // equal.
            val receivedTime = responseData.createdTime.toChatDateLong()
            val sentTime = responseData.createdTime.toChatDateLong()
            val clientKey = params.clientId
            val roomId = params.roomId

            // A missing status, or one that ChatItemFlags.of does not recognise (returns null),
            // falls back to Active.
            val itemFlags =
                responseData.status?.let { ChatItemFlags.of(it) ?: ChatItemFlags.Active } ?: ChatItemFlags.Active
            val reply = params.chatReply?.toChatReply()
            val attachments = responseData.attachments
            // For every attachment the size defaults to 0 and the MIME type is looked up from the
            // file name. A link-type entry with a non-empty URL uses fileKey as its key, or the
            // URL when fileKey is null, and keeps the link and provider. All other entries require
            // fileKey to be present and carry dimension and verify instead.
            val chatRemoteFiles = attachments?.map {
                // Link-type attachments with a URL point to an external storage provider
                if (!it.fileUrl.isNullOrEmpty() && it.fileType == AttachmentResponse.FILETYPE_LINK) {
                    ChatRemoteFile(
                        it.fileKey ?: it.fileUrl!!,
                        it.fileName,
                        it.fileSize ?: 0,
                        null,
                        null,
                        MimeTable.getMimeType(it.fileName),
                        null,
                        null,
                        fileLink = it.fileUrl,
                        storageProvider = it.storageProvider
                    )
                } else {
                    ChatRemoteFile(
                        it.fileKey!!,
                        it.fileName,
                        it.fileSize ?: 0,
                        null,
                        null,
                        MimeTable.getMimeType(it.fileName),
                        it.dimension,
                        it.verify
                    )
                }
            }
            // The server supplies ids, sender, content and flags, while type, clientKey, roomId,
            // previewUrl and reply come from the local Param.
            return com.brivirix.hd3.domain.model.chat.ChatRemoteComment(
                commentId,
                parentType,
                key,
                sender,
                params.type,
                content,
                receivedTime,
                sentTime,
                itemFlags,
                clientKey,
                roomId,
                chatRemoteFiles,
                previewUrl,
                null,
                reply,
                responseData.mentions
            )
        }
        // Non-success statuses end here. Because the function needs no return after this line,
        // throwError must return Nothing and always throw.
        response.throwError()
    }
}
