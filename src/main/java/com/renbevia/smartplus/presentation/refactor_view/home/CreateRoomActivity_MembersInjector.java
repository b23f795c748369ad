/*
 * Populates a CreateRoomActivity's injected fields from three stored Providers. The providers are
 * only read inside injectMembers, so constructing the injector resolves nothing. The BleWrapper
 * and the fragment DispatchingAndroidInjector go through BaseActivity_MembersInjector's static
 * setters. After those two, the AnalyticsManager is written by the local injectMAnalyticsManager.
 * Whatever each provider returns is assigned as is.
 */
package com.renbevia.smartplus.presentation.refactor_view.home;

import com.renbevia.smartplus.ble.BleWrapper;
import com.renbevia.smartplus.refactor_common.BaseActivity_MembersInjector;
import com.renbevia.smartplus.utils.AnalyticsManager;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class CreateRoomActivity_MembersInjector implements MembersInjector<CreateRoomActivity> {
  private final Provider<BleWrapper> mBleWrapperProvider;

  private final Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider;

  private final Provider<AnalyticsManager> mAnalyticsManagerProvider;

  public CreateRoomActivity_MembersInjector(Provider<BleWrapper> mBleWrapperProvider,
      Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider,
      Provider<AnalyticsManager> mAnalyticsManagerProvider) {
    this.mBleWrapperProvider = mBleWrapperProvider;
    this.fragmentDispatchingAndroidInjectorProvider = fragmentDispatchingAndroidInjectorProvider;
    this.mAnalyticsManagerProvider = mAnalyticsManagerProvider;
  }

  public static MembersInjector<CreateRoomActivity> create(
      Provider<BleWrapper> mBleWrapperProvider,
      Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider,
      Provider<AnalyticsManager> mAnalyticsManagerProvider) {
    // Equivalent to calling the constructor directly; the providers are captured without being
    // queried.
    return new CreateRoomActivity_MembersInjector(mBleWrapperProvider, fragmentDispatchingAndroidInjectorProvider, mAnalyticsManagerProvider);
  }

  @Override
  public void injectMembers(CreateRoomActivity instance) {
    // The two fields handled by BaseActivity_MembersInjector are set before the activity-specific
    // AnalyticsManager field.
    BaseActivity_MembersInjector.injectMBleWrapper(instance, mBleWrapperProvider.get());
    BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(instance, fragmentDispatchingAndroidInjectorProvider.get());
    injectMAnalyticsManager(instance, mAnalyticsManagerProvider.get());
  }

  public static void injectMAnalyticsManager(CreateRoomActivity instance,
      AnalyticsManager mAnalyticsManager) {
    // Writes the field directly, so the field must be reachable from this package.
    instance.mAnalyticsManager = mAnalyticsManager;
  }
}
