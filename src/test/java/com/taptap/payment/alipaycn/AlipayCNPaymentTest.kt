/*
 * Tests the Alipay CN path: TapTapPayment.pay from the game starts AlipayCNNativeActivity,
 * PayTask's answer is scripted beforehand, and the server's confirm decides the final result. The
 * second test runs the activity alone, through the package's alipayCNResultCallback, to pin which
 * result codes become which errors and that returning before an answer counts as a cancel.
 */
package com.taptap.payment.alipaycn

import android.content.Intent
import com.alipay.sdk.app.PayTask
import com.taptap.payment.PaymentTestBase
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AlipayCNPaymentTest : PaymentTestBase() {

    @Test
    fun alipayAppPaymentReachesPayV2AndTheServersConfirm() {
        val listener = RecordingListener()
        val payInfo = TapTapPayInfoBean(
            activity = game.get(), referenceOrderId = "order-a", method = "alipay_cn_app",
            price = TapTapPriceBean(BigDecimal("6.00"), "CNY"),
        )
        // pay suspends until the server confirms, so it runs off the main thread while this thread
        // drives the activities.
        val result = inBackground { TapTapPayment.pay(payInfo, listener) }
        val intent = startedIntent(game.get()) { it.component?.className == AlipayCNNativeActivity::class.java.name }
        waitUntil { listener.created != null }
        val id = listener.created!!.transactionId
        // Alipay took the money and told the server.
        PayTask.answerNext("9000", "")
        // Both the answer and the paid mark are in place before the activity is built, and
        // building it is what makes it call PayTask.
        server.markPaid(id)
        Robolectric.buildActivity(AlipayCNNativeActivity::class.java, intent).setup()

        assertEquals(id, result.awaitOnMain().getOrThrow().transactionId)
        assertTrue(PayTask.lastOrderInfo!!.contains("out_trade_no=$id"))
        val duration = trackEvents().last { it.contains("action=paymentDuration") }
        // Map.toString ends every entry but the last with a comma, so this rejects a return time
        // of exactly 0; 1520, for example, passes.
        assertTrue(duration, duration.contains("end_type=succeed") && !duration.contains("return_url_time=0,"))
    }

    @Test
    fun alipayResultCodesDecideTheOutcome() {
        fun outcome(code: String, memo: String?): Throwable? {
            // Wrapped in Result so a reported null, meaning no error, differs from nothing
            // reported yet.
            var reported: Result<Throwable?>? = null
            alipayCNResultCallback = AlipayCNResultCallback { reported = Result.success(it) }
            PayTask.answerNext(code, memo)
            val intent = Intent(game.get(), AlipayCNNativeActivity::class.java)
                .putExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO, "out_trade_no=x")
            val controller = Robolectric.buildActivity(AlipayCNNativeActivity::class.java, intent).setup()
            waitUntil { reported != null }
            assertTrue(controller.get().isFinishing)
            controller.pause().stop().destroy()
            return reported!!.getOrThrow()
        }
        listOf("9000", "8000", "6004").forEach { assertNull(it, outcome(it, null)) }
        assertEquals(ErrorCode.PAYMENT_CANCEL, (outcome("6001", null) as PaymentException).code)
        assertEquals(ErrorCode.NETWORK_ERROR, (outcome("6002", null) as PaymentException).code)
        (outcome("4000", "Order is closed") as PaymentException).let {
            assertEquals(ErrorCode.PAYMENT_FAILED, it.code)
            // For 4000 the memo becomes the exception message.
            assertEquals("Order is closed", it.message)
        }

        // The player comes back from the Alipay app before it answers: a cancel.
        var cancel: Result<Throwable?>? = null
        // Keeps only the first report, so the answer released later cannot replace the cancel.
        alipayCNResultCallback = AlipayCNResultCallback { cancel = cancel ?: Result.success(it) }
        PayTask.holdNext()
        val intent = Intent(game.get(), AlipayCNNativeActivity::class.java)
        val controller = Robolectric.buildActivity(AlipayCNNativeActivity::class.java, intent).setup()
        game.pause().stop()
        leaveAndReturn(controller)
        waitUntil { cancel != null }
        // Releases the held call so it ends; the assertion still reads the earlier cancel.
        PayTask.answerNext("6001", null)
        assertEquals(ErrorCode.PAYMENT_CANCEL, (cancel!!.getOrThrow() as PaymentException).code)
    }
}
