/*
 * Runs a payment-check GraphQL mutation for an account's workspace and turns the returned result
 * map into a CheckPaymentResult. execute looks up the account's token, builds an authorised client
 * and enqueues the mutation. It then blocks on a latch until either callback fires; the callbacks
 * write into local variables that are read only after the wait. A transport failure is rethrown. A
 * null payload, a false ok flag or a non-map result yields null. createPayment reads fixed keys
 * from that map with casts.
 */
package com.brivirix.service.api.graph

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.exception.NFALErrorCode
import com.brivirix.hd3.domain.exception.NFALException
import com.brivirix.hd3.domain.model.payment.CheckPaymentResult
import com.brivirix.hd3.domain.model.payment.PaymentStatus
import com.brivirix.hd3.domain.model.payment.PaymentType
import com.brivirix.service.api.NFALBaseGraphService
import com.lansavik.service.CheckPaymentMutation
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class NFALCheckPaymentService(account: AccountEntity, factory: DomainFactory) : NFALBaseGraphService<Unit?, CheckPaymentResult?>(account, factory) {

    override fun execute(params: Unit?): CheckPaymentResult? {
        logtree.logger.i("${account.emailAddress} : checkPayment started")
        val nfalToken = nfalManager.findNFALToken(account)
        // A missing access token ends the call with an invalid-refresh-token error before any
        // request is made.
        val accessToken = nfalToken.pAccessToken ?: throw NFALException(NFALErrorCode.ErrorInvalidRefreshToken)
        val workspaceId = nfalToken.workspaceId
        // When the token has no workspace id, the mutation still gets an optional input, but it
        // holds null.
        val wsId = Input.optional(workspaceId?.toInt())
        val client = createClient(accessToken)
        val mutation = CheckPaymentMutation(wsId)
        // the callback runs asynchronously, so wait for it before reading the result
        val countDownLatch = CountDownLatch(1)
        val callback = client.mutate(mutation)

        // These locals are written on the callback thread and read only after the latch wait,
        // which orders the writes before the reads.
        var graphException: Exception? = null
        var checkPaymentVerify: Boolean? = null
        var resultObject : Map<*, *>? = null
        callback.enqueue(object : ApolloCall.Callback<CheckPaymentMutation.Data>() {
            override fun onResponse(response: Response<CheckPaymentMutation.Data>) {
                try {
                    val refreshData = response.data
                    val checkPayment = refreshData?.checkPayment

                    // A null payload covers both missing data and GraphQL errors; it counts as
                    // unverified, so execute returns null rather than throwing.
                    if (checkPayment == null) {
                        checkPaymentVerify = false
                        Timber.w("failed checkPayment = ${response.errors}")
                    } else {
                        checkPaymentVerify = checkPayment.ok
                        // A result that is not a map leaves resultObject null, so execute returns
                        // null even when ok is true.
                        if (checkPayment.result is Map<*, *>) {
                            resultObject = (checkPayment.result as Map<*, *>).toMap()
                        }
                    }
                } finally {
                    // Counting down in finally releases the waiting thread even if reading the
                    // payload throws; without it execute would block forever.
                    countDownLatch.countDown()
                }
            }

            override fun onFailure(e: ApolloException) {
                graphException = e
                countDownLatch.countDown()
            }
        })

        try {
            // If the wait is interrupted, the checks below run on whatever the callback has
            // written so far.
            countDownLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        try {
            if (graphException != null) {
                throw graphException as Exception
            }

            // For example, ok true with a map result goes on to createPayment, while ok false, or
            // ok true with a string result, returns null.
            if (checkPaymentVerify == false || resultObject == null) {
                logtree.logger.i("${account.emailAddress} : checkPayment has finished. status =$checkPaymentVerify")
                return null
            }

            logtree.logger.i("${account.emailAddress} : checkPayment has finished")
            return createPayment(resultObject as Map<*, *>)
        } catch (e: Exception) {
            logtree.logger.i("${account.emailAddress} : checkPayment has finished (failed : ${e.message})")
            throw e
        }
    }

    private fun createPayment(resultObject: Map<*, *>): CheckPaymentResult {
        // isActive wins over result: {"isActive": false, "result": true} gives false; the cast
        // throws if neither key holds a Boolean.
        val result: Boolean = if (resultObject["isActive"] != null) {
            resultObject["isActive"] as Boolean
        } else {
            resultObject["result"] as Boolean
        }

        // type, product_name and status must be strings; the last three fields may be absent.
        val type = PaymentType.of(resultObject["type"] as String)
        val productName = resultObject["product_name"] as String
        val status = PaymentStatus.of(resultObject["status"] as String)
        val nextBillDate = resultObject["next_bill_date"] as String?
        val workspaceName = resultObject["workspace_name"] as String?
        val email = resultObject["email"] as String?

        logtree.logger.i("$email : checkPayment information. result =$result type =$type productName =$productName status =$status nextBillDate =$nextBillDate workspaceName =$workspaceName")
        // productName is passed after nextBillDate, not in the order the fields were read.
        return CheckPaymentResult(result, type, status, nextBillDate, productName, workspaceName, email)
    }

}
