/*
 * Drives the checkout page as a player would: open it from the game, wait for the method list,
 * pick one, pay in the browser and come back, then answer the page's dialog when the payment is
 * not yet known as paid. Each test reads the single result handed to the TapCheckResultCallback
 * and, where it matters, the page's status text and the server's record. The server settles each
 * case through markPaid, failConfirm or by being left alone, and every page opened is torn down
 * after the test.
 */
package com.taptap.payment.checkout

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.taptap.payment.PaymentTestBase
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.login.api.StandInLoginService
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class TapTapCheckOutTest : PaymentTestBase() {
    /**
     * Every page openPage builds, so closePages can stop and destroy any a test leaves open.
     */
    private val pages = mutableListOf<ActivityController<PaymentActivity>>()
    /**
     * Copy-on-write since the callback may come off the test thread; result() requires exactly one
     * entry.
     */
    private val results = CopyOnWriteArrayList<Pair<TapPaymentResult<Unit>, TapTapTransaction?>>()
    private val callback = object : TapCheckResultCallback {
        override fun onCheckResultUpdated(result: TapPaymentResult<Unit>, transaction: TapTapTransaction?) {
            results += result to transaction
        }
    }

    private fun params(transactionId: String?) = TapTapCheckOutParams(
        "order-c", PaymentBusinessType.GAME, null, TapTapGoodsDetail("gems-60", "60 gems", 1), "",
        "60 gems", TapTapPriceBean(BigDecimal("6.00"), "CNY"), transactionId
    )

    /** Opens the checkout from the game and starts the page it asks for. */
    private fun openPage(transactionId: String? = server.createTransaction("order-c", "6.00", "CNY", "60 gems")): ActivityController<PaymentActivity> {
        // build answers null before the checkout is started or without params, so !! fails here at
        // once in either case.
        TapTapCheckOut.Builder().params(params(transactionId)).build()!!.open(game.get(), callback)
        val intent = startedIntent(game.get()) { it.component?.className == PaymentActivity::class.java.name }
        // Robolectric only records the start request; building the activity from that intent is
        // what runs the page.
        val page = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup()
        pages += page
        // The page covers the game, as on a device.
        game.pause().stop()
        return page
    }

    @After
    fun closePages() {
        pages.forEach { it.pause().stop().destroy() }
    }

    private fun ActivityController<PaymentActivity>.methods(): List<RadioButton> {
        // Each child of R.id.methods is cast to RadioButton, one per listed method, in display
        // order.
        val group = get().findViewById<RadioGroup>(R.id.methods)
        return (0 until group.childCount).map { group.getChildAt(it) as RadioButton }
    }

    private fun ActivityController<PaymentActivity>.status() = get().findViewById<TextView>(R.id.status).text.toString()

    private fun ActivityController<PaymentActivity>.pay(name: String) {
        // The list fills in after the server answers, so picking waits; first throws if no button
        // has that text.
        waitUntil { methods().isNotEmpty() }
        methods().first { it.text == name }.performClick()
        get().findViewById<Button>(R.id.pay).performClick()
    }

    /** Pays in the browser without paying, and waits for the page to ask whether it was paid. */
    private fun ActivityController<PaymentActivity>.payUnpaid(name: String): Dialog {
        pay(name)
        // Taking the browser intent off the queue keeps later checks of started activities to what
        // follows.
        startedIntent(get()) { it.action == Intent.ACTION_VIEW }
        // The server has no paid mark, so after the return the page shows a dialog whose sure and
        // cancel buttons the tests press.
        leaveAndReturn(this)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun result(): Pair<TapPaymentResult<Unit>, TapTapTransaction?> {
        // single throws if the callback fired more than once, so each test also checks the result
        // came only once.
        waitUntil { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun buildIsNullBeforeTheStartOrWithoutParams() {
        // hasInited is static, which is why setBoolean is given null as the target.
        val started = TapCheckoutStarter::class.java.getDeclaredField("hasInited").apply { isAccessible = true }
        started.setBoolean(null, false)
        try {
            assertNull(TapTapCheckOut.Builder().params(params("t")).build())
        } finally {
            // Restored in finally, because the flag is shared by every later test in the same
            // process.
            started.setBoolean(null, true)
        }
        assertNull(TapTapCheckOut.Builder().build())
    }

    @Test
    fun pageListsTheServersMethodsAndBackCancels() {
        val page = openPage()
        assertEquals("60 gems · 6.00 CNY", page.get().findViewById<TextView>(R.id.title).text.toString())
        waitUntil { page.methods().isNotEmpty() }
        assertEquals(listOf("Alipay", "PayPal", "Card (browser)"), page.methods().map { it.text.toString() })

        @Suppress("DEPRECATION")
        page.get().onBackPressed()
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result().first.responseCode)
        assertNull(result().second)
        assertTrue(page.get().isFinishing)
        // Opening the page logs a paymentStart event and leaving logs a sessionDuration event
        // whose end_type is the response code.
        assertTrue(trackEvents().any { it.contains("action=paymentStart") })
        assertTrue(trackEvents().any { it.contains("action=sessionDuration") && it.contains("end_type=USER_CANCELED") })
    }

    @Test
    fun paidPaymentShowsSuccessAndHandsBackTheTransaction() {
        val id = server.createTransaction("order-c", "6.00", "CNY", "60 gems")
        val page = openPage(id)
        page.pay("Card (browser)")
        // A second tap before the payment has begun starts no second payment.
        page.get().findViewById<Button>(R.id.pay).performClick()
        startedIntent(page.get()) { it.action == Intent.ACTION_VIEW }
        // Marked paid while the player is away, so the confirm after the return succeeds.
        server.markPaid(id)
        leaveAndReturn(page)

        waitUntil { page.status() == "Payment succeeded." }
        assertEquals(TapPaymentResponseCode.OK, result().first.responseCode)
        assertEquals(id, result().second!!.transactionId)
        assertTrue(page.get().isFinishing)
        // Nothing else was queued, so the extra tap started no second browser.
        assertNull(shadowOf(page.get()).nextStartedActivity)
    }

    @Test
    fun unpaidPaymentConfirmedByThePlayerAsksTheServer() {
        val id = server.createTransaction("order-c", "6.00", "CNY", "60 gems")
        val page = openPage(id)
        val dialog = page.payUnpaid("Card (browser)")
        // Paid only once the dialog is up, so it is pressing sure that finds the payment
        // confirmed.
        server.markPaid(id)
        dialog.findViewById<Button>(R.id.sure).performClick()

        assertEquals(TapPaymentResponseCode.OK, result().first.responseCode)
        assertEquals(id, result().second!!.transactionId)
    }

    @Test
    fun confirmationTheServerDoesNotBackFails() {
        val page = openPage()
        // This transaction is never marked paid, so the player's sure has no backing on the
        // server.
        page.payUnpaid("Card (browser)").findViewById<Button>(R.id.sure).performClick()

        waitUntil { page.status() == "Payment failed." }
        assertEquals(TapPaymentResponseCode.ERROR, result().first.responseCode)
        assertNull(result().second)
    }

    @Test
    fun cancelInTheDialogCancelsOnTheServerWithTheProvidersErrorText() {
        val id = server.createTransaction("order-c", "6.00", "CNY", "60 gems")
        val page = openPage(id)
        // Cancel in the dialog also sets the server's record to CANCELED, checked by status below.
        page.payUnpaid("Card (browser)").findViewById<Button>(R.id.cancel).performClick()

        waitUntil { page.status() == "Payment canceled." }
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result().first.responseCode)
        assertEquals("CANCELED", server.status(id))

        // PayPal's provider, braintree, explains its own error codes through BraintreeErrorConvert,
        // but not the player's cancel.
        results.clear()
        // destroy returns the controller, so the page leaves pages and closePages does not destroy
        // it twice.
        pages.remove(page.pause().stop().destroy())
        val payPal = openPage()
        payPal.payUnpaid("PayPal").findViewById<Button>(R.id.cancel).performClick()
        waitUntil { payPal.status() == "Payment canceled." }
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result().first.responseCode)

        results.clear()
        pages.remove(payPal.pause().stop().destroy())
        val failedId = server.createTransaction("order-c", "6.00", "CNY", "60 gems")
        val failed = openPage(failedId)
        val dialog = failed.payUnpaid("PayPal")
        // The confirm for this id fails with the code insufficient_funds, which the page must show
        // as the converter's player text.
        server.failConfirm(failedId, "insufficient_funds")
        dialog.findViewById<Button>(R.id.sure).performClick()
        waitUntil { failed.status() == "Your PayPal balance is insufficient." }
    }

    @Test
    fun failedLoadOffersARetry() {
        // With no player signed in, loading the method list fails, showing the retry button and
        // the error as status.
        StandInLoginService.signOut()
        val page = openPage()
        val retry = page.get().findViewById<Button>(R.id.retry)
        waitUntil { retry.visibility == View.VISIBLE }
        assertEquals("No player is signed in", page.status())

        StandInLoginService.signIn("player-token")
        retry.performClick()
        waitUntil { page.methods().isNotEmpty() }
        assertEquals(View.GONE, retry.visibility)
    }

    @Test
    fun linkOpensTheHelpPageAndCloseCancels() {
        val page = openPage()
        page.get().findViewById<View>(R.id.link).performClick()
        val intent = startedIntent(page.get()) { it.component?.className == PaymentWebViewActivity::class.java.name }
        assertEquals(TapPaymentConfig.webUrl, intent.getStringExtra(PaymentWebViewActivity.INTENT_PARAMS_URL))
        val help = Robolectric.buildActivity(PaymentWebViewActivity::class.java, intent).setup().get()
        assertEquals("Payment help", help.findViewById<TextView>(R.id.title).text.toString())
        // The help page's close only finishes that page; the checkout is cancelled by its own
        // close below.
        help.findViewById<View>(R.id.close).performClick()
        assertTrue(help.isFinishing)

        page.get().findViewById<View>(R.id.close).performClick()
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result().first.responseCode)
    }
}
