package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.room.MasterControlFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds MasterControlFragment to the class-keyed injector map used by dagger.android; each
 * injection creates a new MasterControlFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindMasterControlFragment.MasterControlFragmentSubcomponent.class
)
public abstract class FragmentModule_BindMasterControlFragment {
  private FragmentModule_BindMasterControlFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(MasterControlFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      MasterControlFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface MasterControlFragmentSubcomponent
      extends AndroidInjector<MasterControlFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<MasterControlFragment> {}
  }
}
