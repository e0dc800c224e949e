/*
 * Fetches an office note access token string for the account through a GraphQL mutation that takes
 * no inputs. execute finds the account's token, builds an authorised client and enqueues the
 * mutation. It then blocks on a latch until a callback fires; the callbacks write the token or the
 * failure into locals read after the wait. A transport failure is rethrown, a missing token
 * becomes AuthenticationFailedException, and either outcome is logged before rethrowing.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.repository.WorkspaceRepository
import com.brivirix.hd3.domain.utils.mime.mail.AuthenticationFailedException
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.Get_office_note_tokenMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALGetOfficeNoteToken(account: AccountEntity, factory: DomainFactory) : NFALBaseGraphService<Unit, String>(account, factory) {

    /**
     * The repository is taken from the factory's manager when the service is constructed.
     */
    val store: WorkspaceRepository = factory.nfalManager.workspaceRepository

    override fun execute(params: Unit): String {
        logtree.logger.i("${account.emailAddress} : getOfficeNoteToken started")
        val nfalToken = nfalManager.findNFALToken(account)
        // A missing access token fails before any request.
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)

        val client = createClient(accessToken)
        val mutation = Get_office_note_tokenMutation()
        // the callback runs asynchronously, so wait for it before reading the result
        val countDownLatch = CountDownLatch(1)
        val call = client.mutate(mutation)

        var graphException: Exception? = null
        var officeNoteToken: String? = null
        call.enqueue(object : ApolloCall.Callback<Get_office_note_tokenMutation.Data>() {
            override fun onResponse(response: Response<Get_office_note_tokenMutation.Data>) {
                try {
                    val refreshData = response.data
                    val nfalTokenData = refreshData?.getOfficeNoteToken
                    // A null payload or a null accessToken both leave officeNoteToken null, which
                    // execute later reports as an authentication failure.
                    officeNoteToken = nfalTokenData?.accessToken
                    if (officeNoteToken == null) {
                        Timber.w("officeNoteToken failed ${response.errors}")
                    }
                } finally {
                    // Counting down in finally keeps execute from waiting forever if reading the
                    // payload throws.
                    countDownLatch.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                graphException = e

                countDownLatch.countDown()
            }
        })

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // The interrupt flag is restored; the checks below then run on whatever the callback
            // has written so far.
            Thread.currentThread().interrupt()
        }

        try {
            if (graphException != null) {
                throw graphException as Exception
            }

            // graphException is always null here, so this exception has no cause.
            if (officeNoteToken == null) {
                throw AuthenticationFailedException("Error during getOfficeNoteToken",
                        graphException)
            }

            logtree.logger.i("${account.emailAddress} : getOfficeNoteToken has finished (success)")
            // The null check above makes this non-null.
            return officeNoteToken!!
        } catch (e: Exception) {
            // The failure is logged with its message and rethrown unchanged.
            logtree.logger.i("${account.emailAddress} : getOfficeNoteToken has finished (failed : ${e.message})")
            throw e
        }
    }
}
