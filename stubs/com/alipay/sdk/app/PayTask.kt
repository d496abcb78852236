// Stand-in for the Alipay client's PayTask (a billing service, not rebuilt). It pays nothing: payV2
// answers unpaid ("4000") unless a test's own call to answerNext set the answer it gives next. After a
// test's holdNext, the next payV2 stays open, as the Alipay app does, until answerNext is called.
package com.alipay.sdk.app

import android.app.Activity
import java.util.concurrent.CountDownLatch

class PayTask(private val activity: Activity) {

    /**
     * The activity and showLoading are unused here; the Alipay SDK's payV2 uses them to open its
     * own checkout.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        lastOrderInfo = orderInfo
        held?.await()
        held = null
        val answer = nextAnswer ?: mapOf("resultStatus" to "4000", "memo" to "Not paid (Alipay stand-in)")
        nextAnswer = null
        return answer
    }

    companion object {
        @Volatile
        var lastOrderInfo: String? = null
            private set

        @Volatile
        private var held: CountDownLatch? = null

        @Volatile
        private var nextAnswer: Map<String, String>? = null

        /** For tests only: the answer the next payV2 call gives. */
        fun answerNext(resultStatus: String, memo: String?) {
            nextAnswer = buildMap {
                put("resultStatus", resultStatus)
                memo?.let { put("memo", it) }
            }
            held?.countDown()
        }

        /** For tests only: the next payV2 call waits for answerNext. */
        fun holdNext() {
            held = CountDownLatch(1)
        }
    }
}
