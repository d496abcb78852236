/*
 * Holds the checkout module's process-wide settings (context, client id, region), filled once by
 * init and read elsewhere; any later init call is logged and ignored.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

internal object TapCheckoutStarter {
    const val TAG = "TapCheckoutInternal"
    internal var clientId: String?  = ""

    /**
     * Weak, so the stored context can still be collected; get() then returns null, and it is null
     * before init.
     */
    var context = WeakReference<Context>(null)
    @Volatile
    private var hasInited = false
    /**
     * Stays GLOBAL until init supplies a region.
     */
    internal var region: RegionType = RegionType.GLOBAL

    fun init(context: Context, clientId: String, region: RegionType) {
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
        this.region = region
    }

    fun hasInited(): Boolean {
        return hasInited
    }
}
