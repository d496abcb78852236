/*
 * Exercises TapTapPayment against the local PaymentServerStandIn: paying a new order, paying a
 * game-server transaction by id, confirming, cancelling, method availability and the config
 * refresh. Browser payments go through payInBrowser, which starts pay off the main thread, takes
 * the payment URL from the ACTION_VIEW intent the SDK opened, and may mark that transaction paid
 * on the server. It then calls leaveAndReturn on the game activity and waits for the result on the
 * main thread. A test that clears sign-in, stops the server or resets initialized changes state
 * that later steps in the same test depend on.
 */
package com.taptap.payment.core

import android.app.Activity
import android.content.Intent
import com.taptap.payment.PaymentTestBase
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.login.api.StandInLoginService
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class TapTapPaymentTest : PaymentTestBase() {

    /**
     * Every order is 6.00 CNY under reference order-1, and only the method differs. The server's
     * method map turns that method into a provider: web_pay is generic, stripe maps to the stripe
     * provider, and cash is not in the map at all.
     */
    private fun payInfo(method: String) = TapTapPayInfoBean(
        activity = game.get(),
        referenceOrderId = "order-1",
        method = method,
        price = TapTapPriceBean(BigDecimal("6.00"), "CNY"),
        description = "60 gems",
    )

    /** Pays in the browser; paid tells whether the player paid there before coming back. */
    private fun payInBrowser(paid: Boolean, pay: suspend () -> Result<TapTapTransaction>): Result<TapTapTransaction> {
        // pay is started before the intent is looked for, because the URL only exists after the
        // SDK has created the trade and opened the browser with it.
        val result = inBackground(pay)
        val url = startedIntent(game.get()) { it.action == Intent.ACTION_VIEW }.data!!
        if (paid) server.markPaid(url.lastPathSegment!!)
        // The paid state is set before this step, and the unpaid test shows that the state the
        // server holds at this point decides the result.
        leaveAndReturn(game)
        return result.awaitOnMain()
    }

    @Test
    fun directPaymentPaidInTheBrowserSucceeds() {
        val listener = RecordingListener()
        val result = payInBrowser(paid = true) { TapTapPayment.pay(payInfo("web_pay"), listener) }

        val transaction = result.getOrThrow()
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, transaction.status)
        // Listener events can arrive after the Result does, so the test waits for all three before
        // it compares their order.
        waitUntil { listener.events.size == 3 }
        assertEquals(listOf("created", "process", "success:${transaction.transactionId}"), listener.events)
        val duration = trackEvents().last { it.contains("action=paymentDuration") }
        // The trailing comma makes the check reject only an open_url_time of exactly 0, so the
        // report must have timed the browser step.
        assertTrue(duration, duration.contains("end_type=succeed") && !duration.contains("open_url_time=0,"))
    }

    @Test
    fun unpaidTransactionFailsAsNotPaid() {
        val listener = RecordingListener()
        val result = payInBrowser(paid = false) { TapTapPayment.pay(payInfo("web_pay"), listener) }

        assertEquals("Trade is not paid", result.exceptionOrNull()?.message)
        waitUntil { listener.failure != null }
        assertEquals(ErrorCode.PAYMENT_FAILED, listener.failure!!.code)
    }

    @Test
    fun paymentsThatCannotStartFailWithTheirCause() {
        // runBlocking is enough here because none of these payments waits on the browser; the
        // listener is still polled because its failure may be delivered after pay returns.
        fun failure(method: String): PaymentException {
            val listener = RecordingListener()
            runBlocking { TapTapPayment.pay(payInfo(method), listener) }
            waitUntil { listener.failure != null }
            return listener.failure!!
        }
        // "stripe" maps to a provider this build has not registered.
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, failure("stripe").code)
        // A method the server gives no payment URL for.
        assertEquals(ErrorCode.PAYMENT_RETURN_URL_NOT_FOUND, failure("cash").code)

        StandInLoginService.signOut()
        failure("web_pay").let {
            assertEquals(ErrorCode.PAYMENT_FAILED, it.code)
            assertTrue(it.message, it.message!!.contains("NOT_LOGIN"))
        }
        // No trade was created, so the report carries no transaction of an earlier payment.
        assertTrue(trackEvents().last { it.contains("action=paymentDuration") }.contains("transaction_id=,"))
        // Signing in again before stopping the server means the last failure can only come from
        // the network, so its message names NETWORK_ERROR rather than NOT_LOGIN.
        StandInLoginService.signIn("player-token")
        server.stop()
        assertTrue(failure("web_pay").message!!.contains("NETWORK_ERROR"))
    }

    @Test
    fun payingTheGameServersTransactionById() {
        // The transaction starts with no method; trade/query with web_pay sets the method and
        // returns a payment URL, so paying by id follows the same browser path as paying a new
        // order.
        val id = server.createTransaction("order-2", "30.00", "CNY", "300 gems")
        val listener = RecordingListener()
        val request = TapTapQueryInfoRequestBean(id, "web_pay", null, null, null)
        val result = payInBrowser(paid = true) { TapTapPayment.pay(game.get(), request, listener) }

        assertEquals(id, result.getOrThrow().transactionId)
        // The request carries no price, so 30.00 can only have come from the server's copy of the
        // transaction.
        assertEquals(BigDecimal("30.00"), result.getOrThrow().price!!.amount)
        waitUntil { listener.events.contains("success:$id") }
    }

    @Test
    fun confirmIsTrueOnlyOncePaidAndCancelEndsTheTransaction() = runBlocking {
        val id = server.createTransaction("order-3", "1.00", "CNY", "gem")
        // Before markPaid the server still reports PROCESSING, so confirm answers false rather
        // than failing; after markPaid, SUCCESS makes it true.
        assertFalse(TapTapPayment.confirmTransaction(null, id, "order-3").getOrThrow())
        server.markPaid(id)
        assertTrue(TapTapPayment.confirmTransaction(null, id, "order-3").getOrThrow())

        val other = server.createTransaction("order-4", "1.00", "CNY", "gem")
        TapTapPayment.cancelTransaction(null, other, "order-4").getOrThrow()
        assertEquals("CANCELED", server.status(other))
        // An unknown id makes the server answer 404 with code 100004, which the SDK reports as
        // ORDER_NOT_FOUND.
        assertEquals(ErrorCode.ORDER_NOT_FOUND, (TapTapPayment.confirmTransaction(null, "nope", null).exceptionOrNull() as PaymentException).code)
    }

    @Test
    fun methodIsAvailableOnlyWhenItsProviderIsRegistered() {
        // Both methods exist in the server's map, so the answers differ only in whether the mapped
        // provider (alipay_cn, braintree) has an IPayment registered.
        assertEquals(PaymentMethodAvailability.Available, TapTapPayment.checkPaymentMethodAvailability("alipay_cn_app"))
        assertEquals(
            PaymentMethodAvailability.Unavailable(PaymentMethodAvailability.Reason.UNSUPPORTED),
            TapTapPayment.checkPaymentMethodAvailability("paypal")
        )
    }

    @Test
    fun refreshedConfigIsUsedCachedAndHandsProvidersTheirParams() {
        // This provider records whatever setProviderParams receives, so the test can see the value
        // the SDK fetched from provider/params under the name recorder.
        val recorder = object : IPayment {
            var params: JsonElement? = null
            override val provider = "recorder"
            override fun checkPaymentMethodAvailability(method: String) = PaymentMethodAvailability.Available
            override fun register(activity: Activity) {}
            override fun setProviderParams(params: JsonElement) {
                this.params = params
            }
            override suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean) = Result.success(Unit)
        }
        PaymentManager.registerPayment(recorder)
        server.providerParams["recorder"] = JsonPrimitive("recorder-key")
        // test_wallet is new, so it is unknown until refreshConfig fetches the config; it maps to
        // alipay_cn with isGeneric false.
        server.methods["test_wallet"] = standin.PaymentServerStandIn.Method("test_wallet", "alipay_cn", false)

        TapTapPayment.refreshConfig()
        waitUntil { TapTapPayment.checkPaymentMethodAvailability("test_wallet") == PaymentMethodAvailability.Available }
        waitUntil { recorder.params != null }
        assertEquals(JsonPrimitive("recorder-key"), recorder.params)

        // A later start with the server gone starts from the cached map.
        server.stop()
        // Without emptying methodToProviderMap, the check below could pass from memory alone and
        // would not show that anything was stored.
        PaymentManager.methodToProviderMap = emptyMap()
        TapPaymentCoreStarter.init(RuntimeEnvironment.getApplication(), "client-id")
        assertEquals(PaymentMethodAvailability.Available, TapTapPayment.checkPaymentMethodAvailability("test_wallet"))
    }

    @Test
    fun paymentBeforeTheCoreStartedFails() {
        // initialized is restored in finally so that later tests still find the core started even
        // when the assertion fails.
        TapPaymentCoreStarter.initialized = false
        try {
            val result = runBlocking { TapTapPayment.pay(payInfo("web_pay"), RecordingListener()) }
            assertEquals("TapPaymentCoreStarter not init", result.exceptionOrNull()?.message)
        } finally {
            TapPaymentCoreStarter.initialized = true
        }
    }
}
