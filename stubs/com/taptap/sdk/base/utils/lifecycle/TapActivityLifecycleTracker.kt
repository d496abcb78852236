// Stand-in for the maker's base kit (not rebuilt): keeps the started activities of the Application the
// host hooks it to, and calls the registered callbacks when the first one starts (app in the foreground).
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

object TapActivityLifecycleTracker {
    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private val started = mutableSetOf<Activity>()

    fun init(application: Application) {
        started.clear()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                val foreground = started.isEmpty()
                started += activity
                if (foreground) callbacks.forEach { it.onForeground(activity) }
            }

            override fun onActivityStopped(activity: Activity) {
                started -= activity
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                started -= activity
            }
        })
    }

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks += callback
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks -= callback
    }
}
