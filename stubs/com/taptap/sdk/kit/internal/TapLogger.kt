// Stand-in for the maker's core kit logger (not rebuilt): writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logd(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logv(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun loge(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
