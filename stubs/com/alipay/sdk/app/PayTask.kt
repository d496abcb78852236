// Stand-in for the Alipay client's PayTask (a billing service, not rebuilt). It pays nothing: payV2
// answers unpaid ("4000") unless a test's own call to answerNext set the answer it gives next.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        lastOrderInfo = orderInfo
        val answer = nextAnswer ?: mapOf("resultStatus" to "4000", "memo" to "Not paid (Alipay stand-in)")
        nextAnswer = null
        return answer
    }

    companion object {
        @Volatile
        var lastOrderInfo: String? = null
            private set

        @Volatile
        private var nextAnswer: Map<String, String>? = null

        /** For tests only: the answer the next payV2 call gives. */
        fun answerNext(resultStatus: String, memo: String?) {
            nextAnswer = buildMap {
                put("resultStatus", resultStatus)
                memo?.let { put("memo", it) }
            }
        }
    }
}
