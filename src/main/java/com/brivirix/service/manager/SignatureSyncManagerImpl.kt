/*
 * Keeps the workspace account's signatures in step with the NFAL server. Each public operation
 * first looks up the workspace account and returns false or null when there is none. It then
 * builds a fresh NFAL service for that account and invokes it with one parameter. Exceptions are
 * logged and turned into false or null, except LimitedFileSizeException from add and update. That
 * exception is rethrown so callers can tell a size limit apart from a general failure. Only
 * syncItems and refreshItem write server results into SignatureRepository; the other calls return
 * the server's answer directly.
 */
package com.brivirix.service.manager

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.LimitedFileSizeException
import com.brivirix.hd3.domain.manager.SignatureSyncManager
import com.brivirix.hd3.domain.model.signature.SignatureContent
import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureServerId
import com.brivirix.hd3.domain.repository.AccountRepository
import com.brivirix.hd3.domain.repository.SignatureRepository
import com.brivirix.service.api.signature.NFALAddSignatureService
import com.brivirix.service.api.signature.NFALDeleteSignatureService
import com.brivirix.service.api.signature.NFALGetSignatureService
import com.brivirix.service.api.signature.NFALGetSignaturesService
import com.brivirix.service.api.signature.NFALSetDefaultSignatureService
import com.brivirix.service.api.signature.NFALUpdateSignatureService
import com.brivirix.service.api.signature.NFALUpdateSignatureTitleService
import timber.log.Timber

class SignatureSyncManagerImpl(
    private val accountRepository: AccountRepository,
    private val signatureRepository: SignatureRepository,
    private val domainFactory: DomainFactory
) : SignatureSyncManager {

    /**
     * The whole server list is passed to the repository in one call. The result is whatever the
     * repository's sync reports, and false if fetching throws.
     */
    override fun syncItems(): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        val service = NFALGetSignaturesService(account, domainFactory)

        return try {
            val responseItems = ArrayList<SignatureContent>()

            val items = service(Unit)
            responseItems.addAll(items)

            signatureRepository.syncItems(responseItems)
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    /**
     * Sends the default flag for a single server id; the service result is returned as is.
     */
    override fun changeDefaultSignature(signatureServerId: SignatureServerId, isDefault: Boolean): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        val service = NFALSetDefaultSignatureService(account, domainFactory)

        return try {
            service(NFALSetDefaultSignatureService.Param(signatureServerId, isDefault))
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    /**
     * Fetches one signature by server id and upserts it locally. The local row therefore stays
     * unchanged when the fetch throws.
     */
    override fun refreshItem(serverId: SignatureServerId): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        val service = NFALGetSignatureService(account, domainFactory)

        return try {
            val response = service(serverId)
            signatureRepository.updateOrInsertSignature(response)
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    override fun updateTitleItem(serverId: SignatureServerId, title: String): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        val service = NFALUpdateSignatureTitleService(account, domainFactory)
        val param = NFALUpdateSignatureTitleService.Param(serverId, title)

        return try {
            service(param)
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    /**
     * A file-size rejection is rethrown past the generic handler. Any other error gives null,
     * which also means no server id was assigned.
     */
    private fun addItemInternal(account: AccountEntity, title: String,
                                content: SignatureContentData): SignatureServerId? {
        val service = NFALAddSignatureService(account, domainFactory)
        val param = NFALAddSignatureService.Param(title, content)

        return try {
            service(param)
        } catch (e: LimitedFileSizeException) {
            throw e
        } catch (e: Exception) {
            Timber.wtf(e)
            null
        }
    }

    /**
     * Follows the same error split as addItemInternal: size-limit errors propagate and other
     * errors become false.
     */
    private fun updateItemInternal(account: AccountEntity, serverId: SignatureServerId,
                                   title: String, content: SignatureContentData): Boolean {
        val service = NFALUpdateSignatureService(account, domainFactory)
        val param = NFALUpdateSignatureService.Param(serverId, title, content)

        return try {
            service(param)
        } catch (e: LimitedFileSizeException) {
            throw e
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    /**
     * Takes a list because the delete service removes several ids in one request.
     */
    private fun deleteItemInternal(account: AccountEntity,
                                   serverIds: List<SignatureServerId>): Boolean {
        val service = NFALDeleteSignatureService(account, domainFactory)

        return try {
            service(serverIds)
        } catch (e: Exception) {
            Timber.wtf(e)
            false
        }
    }

    /**
     * Returns null both when no workspace account exists and when the add fails for a reason other
     * than size.
     */
    override fun addItem(title: String, content: SignatureContentData): SignatureServerId? {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return null
        return addItemInternal(account, title, content)
    }

    override fun updateItem(serverId: SignatureServerId, title: String, content: SignatureContentData): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        return updateItemInternal(account, serverId, title, content)
    }

    /**
     * Wraps the single id in a one-element list to reuse the batch delete path.
     */
    override fun deleteItem(serverId: SignatureServerId): Boolean {
        val account = accountRepository.getWorkspaceAccountOrNull() ?: return false
        return deleteItemInternal(account, listOf(serverId))
    }
}
