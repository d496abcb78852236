/*
 * Forwards device queries to the SDK kit's DeviceUtils so payment code goes through one facade,
 * and each getter returns DeviceUtils' value unchanged.
 */
package com.taptap.payment.protocol.utils

import android.content.Context

import com.taptap.sdk.kit.internal.utils.DeviceUtils

object TapDeviceUtils {
    fun getDeviceSize(context: Context): IntArray {
        return DeviceUtils.getDeviceSize(context)
    }

    fun getDeviceBrand(): String {
        return DeviceUtils.getDeviceBrand()
    }

    /**
     * Mutable holder that stays null until some caller assigns it, since nothing in this object
     * sets it.
     */
    var cpuAbi: String? = null

    fun getDeviceModel(): String {
       return DeviceUtils.getDeviceModel()
    }

    fun getManufacturer(): String {
       return DeviceUtils.getManufacturer()
    }

    fun getModel(): String {
        return DeviceUtils.getModel()
    }

    fun getCurLanguageDisplayName(): String {
        return DeviceUtils.getCurLanguageDisplayName()
    }
}
