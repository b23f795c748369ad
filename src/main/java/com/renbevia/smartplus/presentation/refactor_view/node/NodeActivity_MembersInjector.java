/*
 * Injects three dependencies into a NodeActivity using Providers captured by the constructor or by
 * create. Nothing is fetched until injectMembers runs. It then calls get on the BleWrapper
 * provider, the fragment DispatchingAndroidInjector provider and the AnalyticsManager provider, in
 * that order. The first two results go through BaseActivity_MembersInjector and the last through
 * the local static setter.
 */
package com.renbevia.smartplus.presentation.refactor_view.node;

import com.renbevia.smartplus.ble.BleWrapper;
import com.renbevia.smartplus.refactor_common.BaseActivity_MembersInjector;
import com.renbevia.smartplus.utils.AnalyticsManager;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class NodeActivity_MembersInjector implements MembersInjector<NodeActivity> {
  private final Provider<BleWrapper> mBleWrapperProvider;

  private final Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider;

  private final Provider<AnalyticsManager> mAnalyticsManagerProvider;

  public NodeActivity_MembersInjector(Provider<BleWrapper> mBleWrapperProvider,
      Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider,
      Provider<AnalyticsManager> mAnalyticsManagerProvider) {
    this.mBleWrapperProvider = mBleWrapperProvider;
    this.fragmentDispatchingAndroidInjectorProvider = fragmentDispatchingAndroidInjectorProvider;
    this.mAnalyticsManagerProvider = mAnalyticsManagerProvider;
  }

  public static MembersInjector<NodeActivity> create(Provider<BleWrapper> mBleWrapperProvider,
      Provider<DispatchingAndroidInjector<Object>> fragmentDispatchingAndroidInjectorProvider,
      Provider<AnalyticsManager> mAnalyticsManagerProvider) {
    // Same as the constructor; this only stores the providers.
    return new NodeActivity_MembersInjector(mBleWrapperProvider, fragmentDispatchingAndroidInjectorProvider, mAnalyticsManagerProvider);
  }

  @Override
  public void injectMembers(NodeActivity instance) {
    // The helpers on BaseActivity_MembersInjector set the shared BleWrapper and dispatching
    // injector before the AnalyticsManager specific to this activity is assigned.
    BaseActivity_MembersInjector.injectMBleWrapper(instance, mBleWrapperProvider.get());
    BaseActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(instance, fragmentDispatchingAndroidInjectorProvider.get());
    injectMAnalyticsManager(instance, mAnalyticsManagerProvider.get());
  }

  public static void injectMAnalyticsManager(NodeActivity instance,
      AnalyticsManager mAnalyticsManager) {
    // Assigns the field on the given instance directly, which requires the field to be visible
    // from this package.
    instance.mAnalyticsManager = mAnalyticsManager;
  }
}
