/*
 * Sends an office-vault query for a list of email addresses and exposes the server-sent-event
 * reply as a Flow of OfficeVault.Event. executeInternal runs the HTTP call at once, with execute()
 * on the calling thread. asSseDataFlow reads the body lazily, on Dispatchers.IO through flowOn,
 * and only when the flow is collected. Each "data:" line is parsed by OfficeVault.createEvent and
 * emitted in arrival order.
 */
package com.brivirix.service.api.vault

import android.content.Context

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.OfficeVault
import com.brivirix.service.api.NFALBaseService
import com.brivirix.service.model.OfficeVaultRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response
import timber.log.Timber

class NFALOfficeVaultAnswerService(
    val context: Context,
    val serviceUrl: String,
    domainFactory: DomainFactory,
): NFALBaseService<NFALOfficeVaultAnswerService.Param, Flow<OfficeVault.Event>>(serviceUrl, domainFactory) {
    /**
     * When the caller omits numDoc and llmModel, 30 and the given model string are sent.
     */
    data class Param(
        val emails: List<String>,
        val query: String,
        val numDoc: Int = 30,
        val llmModel: String = "o3-mini-2025-01-31"
    )

    override fun executeInternal(account: AccountEntity, params: Param): Flow<OfficeVault.Event> {
        val service = createVault(account)
        val data = OfficeVaultRequest(params.emails, params.query, params.numDoc, params.llmModel)
        /**
         * This blocks until the response headers arrive. The body stream stays open until the flow
         * reads it.
         */
        val response = service.stream(data).execute()
        return response.asSseDataFlow()
    }

    private fun Response<ResponseBody>.asSseDataFlow(): Flow<OfficeVault.Event> = channelFlow {
        // HTTP 상태 코드 처리
        if (!isSuccessful) {
            // A non-success status ends the flow with HttpException, so a collector sees an
            // exception, not an empty flow.
            close(HttpException(this@asSseDataFlow))
            return@channelFlow
        }

        // 응답 본문 null 체크
        val body = body() ?: return@channelFlow
        val reader = body.source() ?: return@channelFlow

        reader.use { source ->
            try {
                // isActive stops reading once the collector cancels. A null line also ends the
                // loop.
                while (!source.exhausted() && isActive) {
                    val line = source.readUtf8Line() ?: break
                    // Lines without the data: prefix, such as blank event separators, are skipped.
                    if (line.startsWith("data:")) {
                        Timber.v("office-vault:$line")
                        // For example, the line "data: {x}" gives the chunk "{x}".
                        val chunk =  line.removePrefix("data:").trim()
                        val event = OfficeVault.createEvent(chunk)
                        // Chunks for which createEvent returns null are dropped without notice.
                        if (event != null) {
                            // send suspends while the channel buffer is full, so no event is
                            // dropped.
                            send(event)
                        }
                    }
                }
            } catch (e: Throwable) {
                // A read or parse failure ends the flow with that exception.
                close(e)
            }
        }
        // This completes the flow normally. After close(e), this second close has no effect.
        close()
    }.flowOn(Dispatchers.IO)
}
