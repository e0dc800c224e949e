/*
 * Uploads drive files to one of three storage back ends and returns the share links made for them,
 * while tracking running uploads so they can be cancelled. uploadFiles launches one lazy coroutine
 * per file on a shared IO scope and registers each job in uploadTasks under the file's content
 * URI. At most three of those jobs run uploadFile at once. uploadFile delegates two back ends to
 * their managers and drives the mail storage path itself. The cancel and clear methods look up
 * jobs in uploadTasks, and each job removes its own entry when it ends.
 */
package com.brivirix.service.cloudstorage

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.manager.CloudStorageUploaderManager
import com.brivirix.hd3.domain.manager.GigapodManager
import com.brivirix.hd3.domain.manager.NFALManager
import com.brivirix.hd3.domain.manager.UploaderInterface
import com.brivirix.hd3.domain.model.cloudstorage.AttachmentLinkShareOptions
import com.brivirix.hd3.domain.model.drive.CloudShareLink
import com.brivirix.hd3.domain.model.drive.CloudShareLinkState
import com.brivirix.hd3.domain.model.drive.DriveUploadFile
import com.brivirix.hd3.domain.model.drive.OfficeMailStorageShareLink
import com.brivirix.hd3.domain.model.drive.StorageType
import com.brivirix.hd3.domain.platform.cypher.file.UriIFile
import com.brivirix.hd3.domain.utils.MimeTable
import com.lansavik.foundation.service.mailstorage.manager.MailStorageManager
import com.lansavik.foundation.service.mailstorage.model.MailStorageFile
import com.lansavik.foundation.service.mailstorage.model.MailStorageFileUploadState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

class CloudStorageUploaderManagerImpl(
    private val domainFactory: DomainFactory,
    private val directCloudManager: UploaderInterface,
    private val gigapodManager: GigapodManager,
    private val nfalManager: NFALManager,
) : CloudStorageUploaderManager {

    private var uploadingType: StorageType? = null

    /**
     * Built on first use, so the mail storage manager is only created if the OfficeMailStorage
     * upload or cancel path runs.
     */
    private val officeMailStorageManager: MailStorageManager by lazy {
        nfalManager.createMailStorageManager()
    }

    /**
     * Maps content URI to upload job. It is synchronized because jobs remove their own entries
     * from IO threads while callers read and cancel them.
     */
    private val uploadTasks = java.util.Collections.synchronizedMap(mutableMapOf<String, Job>())
    /**
     * Serializes onUploaded calls and additions to the shared results list across concurrent jobs.
     */
    private val mutex = Mutex()
    /**
     * With SupervisorJob, one failing upload job does not cancel the others in the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 동시 업로드 최대 3개로 제한
    private val semaphore = Semaphore(3)

    override suspend fun uploadFile(
        storageType: StorageType,
        driveUploadFile: DriveUploadFile,
        shareOptions: AttachmentLinkShareOptions?,
        onProgress: (DriveUploadFile, Int) -> Unit,
        onError: (DriveUploadFile, Exception) -> Unit
    ): List<CloudShareLink> = withContext(Dispatchers.IO) {
        uploadingType = storageType
        return@withContext when (storageType) {
            StorageType.DirectCloud -> {
                // A missing shareOptions is replaced by default options, and the single file is
                // sent as a one-element list.
                val linkLists = directCloudManager.uploadFilesAndCreateLinks(
                    listOf(driveUploadFile),
                    shareOptions ?: AttachmentLinkShareOptions(),
                    onProgress,
                    onError
                )
                val shareLinkList = ArrayList<CloudShareLink>()
                for (item in linkLists) {
                    shareLinkList.add(item)
                }
                shareLinkList
            }
            StorageType.GIGAPOD -> {
                val linkLists = gigapodManager.uploadFilesAndCreateLinks(
                    listOf(driveUploadFile),
                    shareOptions ?: AttachmentLinkShareOptions(),
                    onProgress,
                    onError
                )
                val shareLinkList = ArrayList<CloudShareLink>()
                for (item in linkLists) {
                    shareLinkList.add(item)
                }
                shareLinkList
            }
            StorageType.OfficeMailStorage -> {
                // A null URI path becomes an empty filename. A file that is not a UriIFile throws
                // here, outside the try below, so the exception reaches the caller.
                val filename = (driveUploadFile.file as UriIFile).uri.path ?: ""
                // Unknown extensions fall back to application/octet-stream.
                val mimeType = MimeTable.getMimeTypeSafety(filename, "application/octet-stream")!!
                val mailStorageFile = MailStorageFile(filename, mimeType)

                try {
                    // Three chained steps. The prepare results are kept only where the filename
                    // matches, and the matched info's uploadId is copied onto the file. The kept
                    // list is uploaded. Remote files with that uploadId become share links. If no
                    // filename matches, an empty list is uploaded and the result is usually empty.
                    val shareLinks = officeMailStorageManager.uploadPrepare(listOf(mailStorageFile))
                        .mapNotNull { uploadInfo ->
                            if (mailStorageFile.filename.equalToNormalize(uploadInfo.filename)) {
                                mailStorageFile.uploadId = uploadInfo.uploadId
                                mailStorageFile
                            } else {
                                println("mailStorageFile.filename != uploadInfo.filename")
                                null
                            }
                        }.let { list ->
                            officeMailStorageManager.fileUpload(list) { file ->
                                if (mailStorageFile.uploadId == file.uploadId) {
                                    when (val state = file.state) {
                                        is MailStorageFileUploadState.Uploading -> {
                                            // Progress is capped, so a reported 100 shows as 99.
                                            // Completion is signalled by the returned link rather
                                            // than by a progress value.
                                            onProgress(driveUploadFile, state.progress.coerceAtMost(99))
                                        }
                                        is MailStorageFileUploadState.Error -> {
                                            onError(driveUploadFile, state.error)
                                        }
                                    }
                                }
                            }
                        }.mapNotNull { remoteFile ->
                            if (mailStorageFile.uploadId == remoteFile.uploadId) {
                                // The link carries the drive file's contentUri so uploadFiles can
                                // match it back to its file. Expiry and download limit come from
                                // the server's response.
                                OfficeMailStorageShareLink(
                                    url = remoteFile.downloadUrl,
                                    filename = remoteFile.filename,
                                    size = remoteFile.size,
                                    storageType = StorageType.OfficeMailStorage,
                                    contentUri = driveUploadFile.file.contentUri.toString(),
                                    uploadedFileId = remoteFile.fileId,
                                    attachmentOptions = AttachmentLinkShareOptions(
                                        expires = remoteFile.expiresAt,
                                        downloadLimit = remoteFile.downloadLimit
                                    ),
                                    state = CloudShareLinkState.Uploaded
                                )
                            } else {
                                null
                            }
                        }
                    return@withContext shareLinks
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onError(driveUploadFile, e)
                    return@withContext emptyList()
                }
            }
            else -> {
                // Other storage types produce no links and report nothing.
                emptyList()
            }
        }
    }


    /**
     * Suspends until every launched job has ended. The returned links are in completion order, not
     * input order.
     */
    override suspend fun uploadFiles(
        storageType: StorageType,
        driveUploadFiles: List<DriveUploadFile>,
        shareOptions: AttachmentLinkShareOptions?,
        onStateChange: (DriveUploadFile, CloudShareLinkState) -> Unit,
        onUploaded: (CloudShareLink) -> Unit
    ): List<CloudShareLink> {

        val results = mutableListOf<CloudShareLink>()
        val jobs = mutableListOf<Job>()

        for (driveUploadFile in driveUploadFiles) {
            // The semaphore is taken inside the coroutine, so every job is created and registered
            // in uploadTasks at once, even while it waits for one of the three slots; it starts
            // only once registered.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // The same key under which the job is registered below, so the finally block
                // removes the right entry.
                val uploadKey = driveUploadFile.file.contentUri
                semaphore.acquire()
                try {
                    val resultLinks = uploadFile(
                        storageType,
                        driveUploadFile,
                        shareOptions,
                        onProgress = { file, progress ->
                            onStateChange(file, CloudShareLinkState.Uploading(progress))
                        },
                        onError = { file, error ->
                            onStateChange(file, CloudShareLinkState.Error(error))
                        }
                    )

                    // onUploaded gets only the link whose contentUri equals this file's, while
                    // every returned link is added to the results.
                    mutex.withLock {
                        val createdLink = resultLinks.firstOrNull {
                            it.contentUri == driveUploadFile.file.contentUri
                        }
                        if (createdLink != null) {
                            onUploaded(createdLink)
                        }
                        results.addAll(resultLinks)
                    }
                } catch (e: CancellationException) {
                    println("Upload cancelled for: $uploadKey")
                    throw e
                } catch (e: Exception) {
                    // Failures thrown out of uploadFile become an Error state for this file. The
                    // job still ends normally, so the other uploads continue.
                    onStateChange(driveUploadFile, CloudShareLinkState.Error(e))
                } finally {
                    // This runs on success, failure and cancellation, freeing the key and one of
                    // the three permits.
                    uploadTasks.remove(uploadKey)
                    semaphore.release()
                }
            }
            // The job is registered before it starts, so canUpload and clearUpload can see it even
            // while it waits for a permit.
            uploadTasks[driveUploadFile.file.contentUri] = job
            job.start()
            jobs.add(job)
        }

        // Cancelled jobs also count as finished here, so their files simply add nothing to the
        // results.
        jobs.joinAll()

        return results
    }



    /**
     * True only from the job's registration until it ends or is cleared.
     */
    override fun canUpload(key: String?): Boolean {
        return key != null && uploadTasks.contains(key)
    }

    /**
     * The back-end action comes first. DirectCloud cancels in its manager, and mail storage
     * deletes the already uploaded file by its id. A null link skips the job cancellation.
     */
    override suspend fun cancelUpload(storageType: StorageType, link: CloudShareLink?) {
        when (storageType) {
            StorageType.DirectCloud -> directCloudManager.cancelUpload()
            StorageType.OfficeMailStorage -> {
                if (link != null && link is OfficeMailStorageShareLink) {
                    officeMailStorageManager.deleteFile(link.uploadedFileId)
                }
            }
            else -> {

            }
        }

        val contentUri = link?.contentUri ?: return
        clearUpload(contentUri)
    }

    /**
     * The job's finally block also removes the key. Removing it here as well drops the entry at
     * once, without waiting for the cancelled job to unwind.
     */
    override suspend fun clearUpload(key: String) {
        val uploadJob = uploadTasks[key]
        if (uploadJob != null) {
            uploadJob.cancel()
            uploadTasks.remove(key)
        }
    }

    override suspend fun clearUploads() {
        // The keys are copied under the map's own lock, because iterating a synchronized map's
        // view needs it. Reversed order cancels the most recently registered uploads first.
        val keys = synchronized(uploadTasks) { uploadTasks.keys.toList() }.reversed()
        keys.forEach { key ->
            clearUpload(key)
        }
    }
}
