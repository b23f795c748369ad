package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds LoginFragment to the class-keyed injector map used by dagger.android; each injection
 * creates a new LoginFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindLoginFragment.LoginFragmentSubcomponent.class
)
public abstract class FragmentModule_BindLoginFragment {
  private FragmentModule_BindLoginFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(LoginFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      LoginFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface LoginFragmentSubcomponent extends AndroidInjector<LoginFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<LoginFragment> {}
  }
}
