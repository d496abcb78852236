/*
 * Logs each event map through Map.toString under TAG, giving text like {action=paymentDuration,
 * end_type=succeed} that tests read back.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.kit.internal.TapLogger

/** Where the track objects send their events. The analytics backend is not part of this library: events go to the log. */
object PaymentTrackManager {
    const val TAG = "PaymentTrack"

    fun traceTechnology(params: Map<String, String>) {
        TapLogger.logd(TAG, params.toString())
    }
}
