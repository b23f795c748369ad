package com.renbevia.smartplus.di.modules;

import android.content.Context;

import com.renbevia.smartplus.ble.BleWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that resolves the Context provider and calls BluetoothModule again on every
 * get(); it caches nothing itself.
 */
public final class BluetoothModule_ProvidesBleWrapperFactory implements Factory<BleWrapper> {
  private final BluetoothModule module;

  private final Provider<Context> contextProvider;

  public BluetoothModule_ProvidesBleWrapperFactory(BluetoothModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BleWrapper get() {
    return providesBleWrapper(module, contextProvider.get());
  }

  public static BluetoothModule_ProvidesBleWrapperFactory create(BluetoothModule module,
      Provider<Context> contextProvider) {
    return new BluetoothModule_ProvidesBleWrapperFactory(module, contextProvider);
  }

  public static BleWrapper providesBleWrapper(BluetoothModule instance, Context context) {
    // A null BleWrapper from the module throws NullPointerException here, because the provides
    // method is not declared @Nullable.
    return Preconditions.checkNotNull(instance.providesBleWrapper(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
