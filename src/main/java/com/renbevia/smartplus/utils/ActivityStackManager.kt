package com.renbevia.smartplus.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's open activities in the order they were created, so code outside a screen (the
 * token manager's logout) can start the next screen from the top one. It also keeps the
 * application it was started with, the context of app-wide pieces built later (the database,
 * the settings).
 */
object ActivityStackManager {
    private val activities = ArrayList<Activity>()

    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** The most recently created activity still alive, or null when none is open. */
    fun getTopActivity(): Activity? = activities.lastOrNull()
}
