package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.room.DeviceListFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds DeviceListFragment to the class-keyed injector map used by dagger.android; each injection
 * creates a new DeviceListFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindDeviceListFragment.DeviceListFragmentSubcomponent.class
)
public abstract class FragmentModule_BindDeviceListFragment {
  private FragmentModule_BindDeviceListFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(DeviceListFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      DeviceListFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface DeviceListFragmentSubcomponent
      extends AndroidInjector<DeviceListFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<DeviceListFragment> {}
  }
}
