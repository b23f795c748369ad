package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds ForgetPasswordFragment to the class-keyed injector map used by dagger.android; each
 * injection creates a new ForgetPasswordFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindForgetPasswordFragment.ForgetPasswordFragmentSubcomponent.class
)
public abstract class FragmentModule_BindForgetPasswordFragment {
  private FragmentModule_BindForgetPasswordFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(ForgetPasswordFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      ForgetPasswordFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface ForgetPasswordFragmentSubcomponent
      extends AndroidInjector<ForgetPasswordFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<ForgetPasswordFragment> {}
  }
}
