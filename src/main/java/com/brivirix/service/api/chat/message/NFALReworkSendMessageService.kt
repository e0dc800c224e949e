/*
 * Sends a chat message to a room through the remote chat API and returns the server's stored copy
 * as a ChatRemoteMessage. executeInternal turns Param into a ReworkChatMessageRequest, with each
 * file becoming either an uploaded-file attachment or a link attachment. It sends the request and
 * waits for the response on the calling thread. A successful reply has its responseData mapped
 * back into domain attachments and a message. A failed or empty reply becomes an exception instead
 * of a return value.
 */
package com.brivirix.service.api.chat.message

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.ChatMessageEntity
import com.brivirix.hd3.domain.entity.toChatReply
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.extension.toChatDateLong
import com.brivirix.hd3.domain.model.chat.ChatItemFlags
import com.brivirix.hd3.domain.model.chat.ChatItemType
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRemoteMessage
import com.brivirix.hd3.domain.model.chat.MentionMember
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.model.AttachmentResponse
import com.brivirix.service.model.AttachmentType
import com.brivirix.service.model.ReworkChatMessageRequest
import com.brivirix.service.remap.toReplyRequest

class NFALReworkSendMessageService(
    serviceUrl: String,
    domainFactory: DomainFactory
) : NFALBaseService<NFALReworkSendMessageService.Param, ChatRemoteMessage>(serviceUrl, domainFactory, true) {

    /**
     * Used only to derive the plain-text messageBody from the raw content.
     */
    private val stringManager = domainFactory.stringManager

    data class Param(
        val roomId: Long,
        val sender: String,
        val primaryId: String,
        val content: String,
        val type: String,
        val clientId: String,
        val previewUrl: String?,
        val reply: ChatMessageEntity?,
        val files: List<ChatRemoteFile>?,
        val mentions: List<MentionMember>?
    )

    override fun executeInternal(account: AccountEntity, params: Param): ChatRemoteMessage {
        val api = createChat(account)
        val primaryId = params.primaryId
        val content = params.content
        val type = params.type
        val clientId = params.clientId
        val previewUrl = params.previewUrl
        val replyRequest = params.reply?.toReplyRequest()
        /**
         * A null files list stays null in the request rather than becoming an empty list; each
         * file is classified by whether it carries a fileLink.
         */
        val fileRequests = params.files?.map { file ->
            if (file.fileLink.isNullOrEmpty()) {
                // A missing replaceFileKey is sent as an empty string.
                AttachmentType.ReworkChatAttachmentRequest(
                    AttachmentType.FILETYPE_FILE,
                    file.fileName,
                    file.key,
                    file.fileSize,
                    file.fileType,
                    file.dimension,
                    file.verify,
                    file.replaceFileKey ?: ""
                )
            } else {
                // This branch is reached only when fileLink is non-empty, so the non-null
                // assertion holds here.
                AttachmentType.ReworkChatFileLinkRequest(
                    AttachmentType.FILETYPE_LINK,
                    file.fileLink!!,
                    file.storageProvider,
                    file.fileName,
                    file.fileSize,
                    file.fileType
                )
            }
        }
        /**
         * The request carries both the raw content and this text form of it.
         */
        val messageBody = stringManager.chatMessageToText(params.content)
        val mentions = params.mentions
        val request = ReworkChatMessageRequest(
            clientId,
            primaryId,
            content,
            messageBody,
            type,
            fileRequests,
            previewUrl,
            replyRequest,
            mentions
        )

        /**
         * execute() blocks until the HTTP exchange completes, so this method must not run on a
         * thread that cannot wait.
         */
        val response = api.sendMessage(params.roomId, request).execute()

        if (response.isSuccessful) {
            // A successful status with no body is reported as a network issue, wrapping the HTTP
            // code and message.
            val data = response.body()
                ?: throw NFALException(
                    NFALErrorCode.ErrorNetworkIssue,
                    response.toString(),
                    NxHttpResponseException(
                        response.code(),
                        response.message()
                    )
                )
            // A body without responseData is likewise turned into a network-issue exception.
            val model = data.responseData ?: throw throwNetworkIssue(response)
            // A response file is read back as a link only when it has a non-empty fileUrl and the
            // link file type; a link without a fileKey is keyed by its URL. A missing size becomes
            // 0.
            val attachments = model.attachments?.map { file ->
                // Convert into ChatRemoteFile
                if (!file.fileUrl.isNullOrEmpty() && file.fileType == AttachmentResponse.FILETYPE_LINK) {
                    ChatRemoteFile(
                        file.fileKey ?: file.fileUrl!!,
                        file.fileName,
                        file.fileSize ?: 0,
                        null,
                        null,
                        MimeTable.getMimeType(file.fileName),
                        null,
                        null,
                        fileLink = file.fileUrl,
                        storageProvider = file.storageProvider
                    )
                } else {
                    // Here fileKey is asserted non-null. A blank or missing mimeType falls back to
                    // the MIME table lookup by file name, and that lookup result is asserted too.
                    // So a null key, or a blank type with no match for the name, throws.
                    ChatRemoteFile(
                        file.fileKey!!,
                        file.fileName,
                        file.fileSize ?: 0,
                        null,
                        null,
                        file.mimeType?.takeIf { it.isNotBlank() } ?: MimeTable.getMimeType(file.fileName)!!,
                        file.dimension,
                        file.verify
                    )
                }
            }
            // createTime fills both time fields and the message is always marked Active. A missing
            // commentCount becomes 0. Reply and mentions are copied from the request parameters
            // rather than read from the response.
            return ChatRemoteMessage(
                model.messageId,
                model.primaryId,
                model.sender,
                model.content,
                ChatItemType.of(model.type),
                model.createTime.toChatDateLong(),
                model.createTime.toChatDateLong(),
                ChatItemFlags.Active,
                model.contentId,
                params.roomId,
                model.commentCount ?: 0,
                null,
                attachments,
                model.previewUrl,
                null,
                params.reply?.toChatReply(),
                params.mentions
            )
        } else {
            // Any non-successful status is handed to throwError, which supplies the exception for
            // this path.
            throwError(response)
        }
    }
}
