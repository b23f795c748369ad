/*
 * Builds the app-wide Dagger graph as one singleton component from the five listed modules. The
 * Builder binds the Application instance, AppModule exposes it as Context for the other providers,
 * and inject fills SmartPlusApplication's injected members.
 */
package com.renbevia.smartplus.di.components

import android.app.Application

import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.di.modules.ActivityModule
import com.renbevia.smartplus.di.modules.AppModule
import com.renbevia.smartplus.di.modules.BluetoothModule
import com.renbevia.smartplus.di.modules.FragmentModule

import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule

import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidInjectionModule::class, AppModule::class, ActivityModule::class, BluetoothModule::class, FragmentModule::class])
interface ApplicationComponent {

    fun inject(app: SmartPlusApplication)

    @Component.Builder
    interface Builder {
        // build() fails if application() was not called first, because the bound Application is a
        // required instance.
        @BindsInstance
        fun application(application: Application): Builder

        fun build(): ApplicationComponent
    }

}
