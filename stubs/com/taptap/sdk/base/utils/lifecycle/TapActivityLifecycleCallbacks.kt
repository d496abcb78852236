// Stand-in for the maker's base kit (not rebuilt): told when the app comes back to the foreground.
package com.taptap.sdk.base.utils.lifecycle

import android.content.Context

interface TapActivityLifecycleCallbacks {
    fun onForeground(context: Context) {}
}
