/*
 * Edits an existing chat comment on the server. executeInternal turns the caller's Param into a
 * ReworkChatCommentRequest and sends it through the chat API's updateComment call with the room,
 * parent and comment ids. It returns the server's isUpdated flag. A failed HTTP status is handed
 * to throwError, and a successful response that lacks its body or its flag raises a network-issue
 * error.
 */
package com.brivirix.service.api.chat.comment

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
import com.brivirix.service.model.ReworkChatCommentRequest

class NFALReworkEditCommentService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkEditCommentService.Param, Boolean>(serviceUrl, domainFactory, true) {

    private val stringManager: StringManager = domainFactory.stringManager

    override fun executeInternal(account: AccountEntity, params: Param): Boolean {
        val content = params.content
        val previewUrl = params.previewUrl
        val type = params.type.value
        // Files without a link are uploaded attachments; the others are shared links
        val fileList = params.files.map {
            // isNullOrEmpty sends both a null and an empty fileLink to the attachment branch, so
            // the else branch with fileLink!! is only reached when the link is non-empty.
            if (it.fileLink.isNullOrEmpty()) {
                AttachmentType.ReworkChatAttachmentRequest(
                    AttachmentType.FILETYPE_FILE,
                    it.fileName,
                    it.key,
                    it.fileSize,
                    it.fileType,
                    it.dimension,
                    it.verify,
                    it.replaceFileKey ?: "")
            } else {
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
        // The plain-text form is built from the same content string and sent next to the original
        // content, so both fields describe one message.
        val text = stringManager.chatMessageToText(params.content)
        // The first and seventh arguments are always null here; attachments and mentions come from
        // params.
        val request = ReworkChatCommentRequest(
            null,
            type,
            content,
            text,
            previewUrl,
            fileList,
            null,
            params.mentions
        )
        // The second argument to createChat is true only when the edit carries no chatReply.
        val api = createChat(account, params.chatReply == null)

        val response = api.updateComment(params.roomId, params.parentId, params.commentId, request).execute()
        return if (response.isSuccessful) {
            // A success status with an empty body is still reported as ErrorNetworkIssue, carrying
            // the HTTP code and message.
            val body = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(), NxHttpResponseException(response.code(), response.message()))
            // The server's isUpdated value is returned as it is, so false is a normal result; only
            // a missing responseData or isUpdated raises throwNetworkIssue.
            body.responseData?.isUpdated ?: throw throwNetworkIssue(response)
        } else {
            throwError(response)
        }
    }

    /**
     * Input for one edit: roomId, parentId and commentId locate the comment, and the rest fill the
     * request body; chatReply only chooses the createChat mode and is not sent itself.
     */
    data class Param(
        val roomId: Long,
        val parentId: String,
        val commentId: String,
        val content: String,
        val previewUrl: String?,
        val type: ChatItemType,
        val files: List<ChatRemoteFile>,
        val chatReply: ChatReply?,
        var mentions: List<MentionMember>?
    )
}
