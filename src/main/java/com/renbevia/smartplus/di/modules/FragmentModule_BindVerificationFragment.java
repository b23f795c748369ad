package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds VerificationFragment to the class-keyed injector map used by dagger.android; each injection
 * creates a new VerificationFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindVerificationFragment.VerificationFragmentSubcomponent.class
)
public abstract class FragmentModule_BindVerificationFragment {
  private FragmentModule_BindVerificationFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(VerificationFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      VerificationFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface VerificationFragmentSubcomponent extends AndroidInjector<VerificationFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<VerificationFragment> {}
  }
}
