/*
 * Checks payment state for a registered account's workspace. While the workspace is unpaid,
 * checkPayment reports unpaid, and updatePurchasesInfo records the purchase on the server but
 * answers false. Once server state marks the workspace paid, both report active. A recorded
 * purchase alone does not make the workspace paid.
 */
package nfal

import com.brivirix.hd3.domain.model.payment.GooglePurchaseData
import com.brivirix.hd3.domain.model.payment.GooglePurchases
import com.brivirix.hd3.domain.model.payment.GooglePurchasesStatus
import com.brivirix.hd3.domain.model.payment.PaymentStatus
import com.brivirix.hd3.domain.model.payment.PaymentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentTest : NfalTestBase() {

    /** N10: a workspace stays unpaid, purchase or not, until the test itself marks it paid. */
    @Test
    fun `N10 checkPayment and updatePurchasesInfo stay unpaid until the workspace is paid`() {
        val account = registered()
        // The workspace id is read from the token that registration stored and converted to the
        // Int key of the server's workspace map.
        val workspaceId = app.workspace.nfalToken!!.workspaceId!!.toInt()
        val purchase = GooglePurchases(workspaceId, GooglePurchaseData("GPA.1", "com.brivirix.mail", "business_monthly",
            1_700_000_000_000, GooglePurchasesStatus.Purchased, "purchase-token", 1, true, false))

        val unpaid = app.nfalManager.checkPayment(account)!!
        assertFalse(unpaid.isActive)
        assertEquals(PaymentStatus.Unpaid, unpaid.status)
        // The purchase is stored even though status is false; the next assertion reads its orderId
        // back from the server.
        assertFalse(app.nfalManager.updatePurchasesInfo(purchase).status)
        assertEquals("GPA.1", server.state.workspaces[workspaceId]!!.purchases.single()["orderId"])
        assertFalse(app.nfalManager.checkPayment(account)!!.isActive)

        // markPaid changes only server state, so the next checkPayment has to ask the server again
        // to see it.
        server.state.markPaid(workspaceId)
        val paid = app.nfalManager.checkPayment(account)!!
        assertTrue(paid.isActive)
        assertEquals(PaymentType.Paid, paid.type)
        assertEquals(PaymentStatus.Active, paid.status)
        assertTrue(app.nfalManager.updatePurchasesInfo(purchase).status)
    }
}
