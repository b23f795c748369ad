/*
 * Supplies the app-level singletons that other bindings depend on. The bound Application becomes
 * the Context, Context feeds the Firebase analytics instance, that instance feeds
 * AnalyticsManager, and Context also builds the job dispatcher.
 */
package com.renbevia.smartplus.di.modules

import android.app.Application
import android.content.Context

import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.analytics.FirebaseAnalytics
import com.renbevia.smartplus.utils.AnalyticsManager

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class AppModule{

    @Provides
    @Singleton
    fun provideContext(application: Application): Context {
        // Context is the application context, not an activity, so singletons that hold it do not
        // keep any screen alive.
        return application
    }

    @Provides
    @Singleton
    fun providesFireBaseAnalyticsInstance(context: Context): FirebaseAnalytics{
        return FirebaseAnalytics.getInstance(context)
    }

    @Provides
    @Singleton
    fun providesAnalyticsManager(firebaseAnalytics: FirebaseAnalytics): AnalyticsManager{
        return AnalyticsManager(firebaseAnalytics)
    }

    @Provides
    @Singleton
     fun getFirebaseDispatcher(context: Context): FirebaseJobDispatcher {
        // The dispatcher schedules its jobs through the Google Play driver built on the
        // application context.
        return FirebaseJobDispatcher(GooglePlayDriver(context))
    }

}
