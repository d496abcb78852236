// Stand-in for the maker's core kit device helpers (not rebuilt): reads Build, Resources and Locale.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.os.Build
import java.util.Locale

object DeviceUtils {
    fun getDeviceSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.DEVICE

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    fun getCurLanguageDisplayName(): String = Locale.getDefault().displayName
}
