/*
 * Pages through public chat channels, listing all of them or filtering by display name depending
 * on the browse mode. Each server room is mapped to a ChatRemoteRoom using the primary workspace
 * email. The request uses the range's next position as the skip value, the page limit, fixed
 * status and archive filters, and an ascending display-name sort. Whether more pages exist is
 * inferred from whether the page came back full.
 */
package com.brivirix.service.api.chat.room

import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.chat.ChatRemoteRoom
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.api.throwError
import com.brivirix.service.remap.toRemote
import com.lansavik.foundation.model.browse.BrowseQueryParams
import com.lansavik.foundation.model.browse.BrowseResult
import com.lansavik.foundation.model.browse.BrowserMode
import timber.log.Timber

class NFALReworkBrowsePublicChannelsService(serviceUrl: String, domainFactory: DomainFactory)
    : NFALBaseService<NFALReworkBrowsePublicChannelsService.Param, BrowseResult<ChatRemoteRoom>>(serviceUrl, domainFactory, true) {

    override fun executeInternal(account: AccountEntity, params: Param): BrowseResult<ChatRemoteRoom> {
        val service = createChat(account, true)
        val sort = "display_name asc"
        // Without a primary email the call cannot continue, so the debug helper's result is
        // thrown.
        val workspaceEmail = domainFactory.nfalManager.workspaceRepository.getPrimaryEmail() ?: throw NPDebug.shouldNotBeHere()

        val mode = params.queryParam.targetField
        // Both modes keep only channels with status 1 and archive 0, and Query mode adds a
        // display-name like clause carrying the raw query text.
        val filters: List<String> = when (mode) {
            BrowserMode.Browser -> listOf("status eq 1", "archive eq 0")
            BrowserMode.Query -> listOf("status eq 1", "archive eq 0", "display_name like ${params.queryParam.argumentQuery}")
        }

        // A blank search query yields no channels without asking the server
        if (params.queryParam.targetField == BrowserMode.Query && params.queryParam.argumentQuery.isBlank()) {
            return BrowseResult(emptyList(), false, 0)
        }
        Timber.tag("okhttp").v("browser type=%s, skip=%d query=%s",
            params.queryParam.targetField, params.queryParam.range.nextPosition, params.queryParam.argumentQuery)
        val response = service.browseChannels(params.queryParam.range.nextPosition, params.queryParam.limit, filters, sort).execute()
        if (response.isSuccessful) {
            val apiResponse = response.body() ?: throw NFALException(NFALErrorCode.ErrorNetworkIssue, response.toString(),
                NxHttpResponseException(response.code(), response.message()))
            val responseData = apiResponse.responseData ?: throw throwNetworkIssue(response)
            val chatRemoteRooms = responseData.map {
                it.toRemote(workspaceEmail)
            }

            // The more-results flag is set when exactly limit rooms came back: with a limit of 20,
            // a page of 20 reports more results and a page of 15 does not.
            return BrowseResult(chatRemoteRooms, responseData.size == params.queryParam.limit, 0)
        }

        throwError(response)
    }

    data class Param(
        val queryParam: BrowseQueryParams
    )
}
