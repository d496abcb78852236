// Stand-in for the maker's core kit localisation (not rebuilt): keeps the device's own locale.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context

object TapLocalizeUtil {
    fun wrapperContext(context: Context): Context = context
}
