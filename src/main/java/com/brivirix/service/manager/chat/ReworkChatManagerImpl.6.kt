package com.brivirix.service.manager.chat

import androidx.core.os.CancellationSignal
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.chat.ChatAppManager
import com.brivirix.hd3.domain.chat.FcmNotificationHandler
import com.brivirix.hd3.domain.chat.ReworkChatBroadcaster
import com.brivirix.hd3.domain.entity.ChatRoomEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.manager.BitmapManager
import com.brivirix.hd3.domain.manager.FileManager
import com.brivirix.hd3.domain.model.FileUploadProgressCallback
import com.brivirix.hd3.domain.model.PrimaryEventId
import com.brivirix.hd3.domain.model.chat.ChatDownloadType
import com.brivirix.hd3.domain.model.chat.ChatRemoteFile
import com.brivirix.hd3.domain.model.chat.ChatRoomIdentity
import com.brivirix.hd3.domain.model.chat.ChatRoomType
import com.brivirix.hd3.domain.model.chat.ChatUploadFile
import com.brivirix.hd3.domain.model.chat.ReplaceFile
import com.brivirix.hd3.domain.platform.cypher.file.IFile
import com.brivirix.hd3.domain.platform.cypher.file.UriIFile
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.ChatAppRepository
import com.brivirix.hd3.domain.repository.MediaScratchFileRepository
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.service.api.chat.file.NFALReworkExistFileService
import com.brivirix.service.api.chat.file.NFALReworkFileDownloadService
import com.brivirix.service.api.chat.file.NFALReworkFileUpload
import com.brivirix.service.api.chat.file.NFALReworkReplaceFileCancelService
import com.brivirix.service.api.chat.room.NFALReworkChangeToArchiveService
import com.brivirix.service.api.chat.user.NFALReworkUpdateFavoriteOrderService
import java.io.IOException
import java.io.InputStream

class ReworkChatManagerImpl(
    private val accountRepository: AccountRepository,
    private val chatRepository: ChatAppRepository,
    private val mediaScratchFileProvider: MediaScratchFileRepository,
    private val chatEndpoint: String,
    private val domainFactory: DomainFactory,
    private val fileManager: FileManager,
    private val bitmapManager: BitmapManager
) : ChatAppManager, ReworkChatBroadcaster,
    FcmNotificationHandler {

    /**
     * The room lookup and the account fetch run outside the try, so their exceptions propagate.
     * Later failures yield null.
     */
    suspend fun findChatRoomIdentityByPrimaryId(primaryId: String): ChatRoomIdentity? {
        val chatRoom = chatRepository.findChatRoom(primaryId)
        val account = accountRepository.getWorkspaceAccount()

        try {
            if (chatRoom != null) {
                return ChatRoomIdentity(account, chatRoom, findEventByPrimaryId(chatRoom))
            }

            // not stored locally: look the room up on the server, then load it by its id
            val remote = findChatRoomByPrimaryId(primaryId) ?: return null
            val room = chatRepository.getChatRoom(remote.chatRoomId) ?: return null
            return ChatRoomIdentity(account, room, findEventByPrimaryId(room))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns -1 for non-calendar rooms and when no matching event is found.
     */
    private fun findEventByPrimaryId(chatRoom: ChatRoomEntity): Long {
        if (chatRoom.roomType != ChatRoomType.Calendar) {
            return -1L
        }
        val primaryId = PrimaryEventId.create(chatRoom.primaryId)
        return calendarRepository.findEventIdByPrimaryEventId(chatRoom.accountKey, primaryId) ?: -1L
    }

    suspend fun fileUpload(
        fileItem: ChatUploadFile,
        previewFile: IFile?,
        replaceFile: ReplaceFile?,
        callback: FileUploadProgressCallback?
    ): ChatRemoteFile? {
        val fileUri = fileItem.fileUri
        val fileType = fileItem.fileType
        val iFile = UriIFile(fileManager, fileItem.fileName, fileUri)
        val service = NFALReworkFileUpload(chatEndpoint, domainFactory)
        val account = accountRepository.getWorkspaceAccount()

        try {
            return service.execute(
                account,
                NFALReworkFileUpload.Param(
                    fileItem.chatRoomId,
                    fileItem.fileName,
                    fileUri,
                    fileType,
                    iFile,
                    fileItem.dimension,
                    previewFile,
                    fileItem.rename,
                    replaceFile?.digest,
                    callback
                )
            )
        } catch (e: Exception) {
            throw handleNFALException(e)
        } finally {
            // Runs on success and on failure, so scratch copies of the picked URI never outlive
            // the upload attempt.
            mediaScratchFileProvider.clearTempFiles(fileUri)
        }
    }

    /**
     * Checks local storage only, with no network call.
     */
    fun existPreviewImage(chatRoomId: Long, fileKey: String): Boolean {
        val file = fileManager.createChatFilePreview(chatRoomId, fileKey)
        return file.exists()
    }

    fun existFile(chatRoomId: Long, fileKey: String): Boolean {
        val file = fileManager.createChatFile(chatRoomId, fileKey)
        return file.exists()
    }

    fun downloadPreviewImage(
        chatRoomId: Long,
        fileKey: String,
        fileType: String,
        tryShowThumbnail: Boolean
    ): InputStream {
        // GIFs skip the cached preview unless tryShowThumbnail is set, so the animated original is
        // shown rather than a still frame.
        val useThumbnail = fileType != "image/gif"
        if (useThumbnail || tryShowThumbnail) {
            val expectedPreview = fileManager.createChatFilePreview(chatRoomId, fileKey)
            if (expectedPreview.exists()) {
                return expectedPreview.newBufferedInputStream()
            }
        }
        val expectedFile = fileManager.createChatFile(chatRoomId, fileKey)
        if (expectedFile.exists()) {
            // For videos the full local file is never returned, because the caller needs preview
            // image bytes, not the video stream.
            if (!fileType.startsWith("video")) {
                return expectedFile.newBufferedInputStream()
            }
        }

        try {
            val preview = fileManager.createChatFilePreview(chatRoomId, fileKey)
            val downloaded = fileDownloadInternal(
                chatRoomId,
                fileKey,
                ChatDownloadType.FilePreview,
                preview,
                null,
                null
            )
            // A GIF preview is still downloaded and saved here but not returned. An empty or
            // failed preview falls through to the full file download.
            if (useThumbnail && downloaded.exists() && downloaded.length() > 0) {
                return downloaded.newBufferedInputStream()
            }
        } catch (e: Exception) {
            LogTimber.v(e, "Preview not exist")
        }


        val downloadFile = fileDownload(chatRoomId, fileKey, ChatDownloadType.File, null, null)
        // HEIF files are converted to a bitmap file. If conversion returns null, the raw download
        // is streamed instead.
        if (MimeTable.isHeifType(fileType)) {
            try {
                val bitmapFile = bitmapManager.convertHeifToBitmap(downloadFile)
                if (bitmapFile != null) {
                    return bitmapFile.newBufferedInputStream()
                }
            } catch (e: IOException) {
                throw e
            }
        }

        return downloadFile.newBufferedInputStream()
    }

    private fun fileDownloadInternal(
        chatRoomId: Long,
        fileKey: String,
        downloadType: ChatDownloadType,
        file: IFile,
        cancellationSignal: CancellationSignal?,
        progressCallback: ((Int) -> Unit)?
    ): IFile {
        var result: IFile
        val service = NFALReworkFileDownloadService(chatEndpoint, domainFactory)
        val account = accountRepository.getWorkspaceAccount()

        try {
            result = service.execute(
                account,
                NFALReworkFileDownloadService.Param(
                    chatRoomId,
                    fileKey,
                    downloadType,
                    file,
                    cancellationSignal,
                    progressCallback
                )
            )
        } catch (e: NFALException) {
            // Preview failures skip the wtf log because downloadPreviewImage expects them and
            // falls back to the full file.
            if (downloadType != ChatDownloadType.FilePreview) {
                LogTimber.wtf(e)
            }
            throw e
        } catch (e: IOException) {
            throw NFALException(NFALErrorCode.ErrorNetworkIssue, cause = e)
        } catch (e: Exception) {
            throw NFALException(NFALErrorCode.ErrorUnknown, cause = e)
        }

        return result
    }

    fun fileDownload(
        chatRoomId: Long,
        fileKey: String,
        downloadType: ChatDownloadType,
        cancellationSignal: CancellationSignal?,
        progressCallback: ((Int) -> Unit)?
    ): IFile {
        // The target is always the full-file path, whatever downloadType is passed. An existing
        // local copy is returned with no network call.
        val file = fileManager.createChatFile(chatRoomId, fileKey)
        if (file.exists()) {
            return file
        }

        return fileDownloadInternal(
            chatRoomId,
            fileKey,
            downloadType,
            file,
            cancellationSignal,
            progressCallback
        )
    }

    suspend fun existFileOrNull(chatRoomId: Long, fileName: String): ChatRemoteFile? {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkExistFileService(chatEndpoint, domainFactory)
        try {
            return service.execute(
                account,
                NFALReworkExistFileService.Param(chatRoomId, fileName)
            )
        } catch (e: Exception) {
            LogTimber.w("existFileOrNull failed %s", e.message)
        }

        return null
    }

    suspend fun fileUploadCancel(chatRoomId: Long, cancelFileKeyList: List<String>): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkReplaceFileCancelService(chatEndpoint, domainFactory)

        // Failures are logged and reported as false rather than thrown.
        return try {
            service.execute(
                account,
                NFALReworkReplaceFileCancelService.Param(chatRoomId, cancelFileKeyList)
            )
        } catch (e: Exception) {
            LogTimber.w("existFileOrNull failed %s", e.message)
            false
        }
    }

    suspend fun updateFavoriteOrder(orders: List<Long>): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkUpdateFavoriteOrderService(chatEndpoint, domainFactory)
        return try {
            val result = service.execute(
                account,
                NFALReworkUpdateFavoriteOrderService.Param(orders)
            )

            // The local order is written only after the server call returns, whatever boolean it
            // returns. A server failure leaves local data unchanged.
            chatRepository.updateFavoriteOrder(orders)

            result
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

    suspend fun changeToArchive(chatRoomId: Long, archive: Boolean): Boolean {
        val account = accountRepository.getWorkspaceAccount()
        val service = NFALReworkChangeToArchiveService(chatEndpoint, domainFactory)

        return try {
            val result = service.execute(
                account,
                NFALReworkChangeToArchiveService.Param(chatRoomId, archive)
            )

            // The local archive flag changes only after the server call returns without throwing,
            // mirroring updateFavoriteOrder.
            chatRepository.updateArchive(chatRoomId, archive)

            result
        } catch (e: Exception) {
            throw handleNFALException(e)
        }
    }

}
