/*
 * Creates one BleWrapper for the whole app, built on the application Context from AppModule.
 */
package com.renbevia.smartplus.di.modules

import android.content.Context

import com.renbevia.smartplus.ble.BleWrapper

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class BluetoothModule{

    @Provides
    @Singleton
    fun providesBleWrapper(context: Context): BleWrapper{
        return BleWrapper(context)
    }

}
