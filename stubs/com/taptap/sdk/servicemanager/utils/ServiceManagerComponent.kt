// Stand-in for the maker's service manager (not rebuilt): a property delegate resolved through ServiceManager.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager

object ServiceManagerComponent {
    inline fun <reified T> inject(): Lazy<T?> = lazy { ServiceManager.getService(T::class.java) }
}
