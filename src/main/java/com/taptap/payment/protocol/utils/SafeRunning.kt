/*
 * Runs blocks inside runCatching, which catches every Throwable. A failure is written to the log
 * and sent to PaymentTrackManager as a trackThrowable event instead of being rethrown.
 */
package com.taptap.payment.protocol.utils

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger

/**
 * The block's result is discarded, and failures are reported and swallowed.
 */
inline fun <T> safeRun(block: () -> T) {
    kotlin.runCatching { block() }.reportOnFailure()
}

/**
 * Returns null on failure, so a block that itself returns null looks the same as one that threw.
 */
inline fun <T> safeReturn(block: () -> T): T? {
    return kotlin.runCatching { block() }.reportOnFailure().getOrNull()
}

fun <T> kotlin.Result<T>.reportOnFailure(): kotlin.Result<T> {
    exceptionOrNull()?.report()
    return this
}

/**
 * stacktrace holds the throwable's own frames and caller holds the current thread's frames at this
 * point; each starts with the message and keeps at most 10 frames.
 */
fun Throwable.report(code: Int = 0) {
    TapLogger.loge("TapPaymentError", this.toString())
    PaymentTrackManager.traceTechnology(
        mapOf(
            "action" to "trackThrowable",
            "thread" to Thread.currentThread().name,
            "message" to (this.message ?: "unknown error"),
            "stacktrace" to getStackString(this, this.stackTrace),
            "code" to code.toString(),
            "caller" to getStackString(this, Thread.currentThread().stackTrace)
        )
    )
}

private fun getStackString(e: Throwable, elements: Array<StackTraceElement>): String {
    return ArrayList<String>().apply {
        addAll(elements.take(10).map { it.toString() })
        add(0, e.message ?: "unknown error")
    }.joinToString(",")
}
