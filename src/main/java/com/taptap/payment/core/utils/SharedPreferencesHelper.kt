/*
 * Reads and writes strings in the private preferences file tap_payment_core; putString uses apply,
 * so the value is readable at once while the disk write finishes later.
 */
package com.taptap.payment.core.utils

import android.content.Context
import android.content.SharedPreferences

internal object SharedPreferencesHelper {
    private const val NAME = "tap_payment_core"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, default: String?): String? =
        preferences(context).getString(key, default)

    fun putString(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }
}
