package com.renbevia.smartplus.di.modules;

import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Adds CreateAccountFragment to the class-keyed injector map used by dagger.android; each
 * injection creates a new CreateAccountFragmentSubcomponent.
 */
@dagger.Module(
  subcomponents = FragmentModule_BindCreateAccountFragment.CreateAccountFragmentSubcomponent.class
)
public abstract class FragmentModule_BindCreateAccountFragment {
  private FragmentModule_BindCreateAccountFragment() {}

  /**
   * The map key is the exact fragment class, so the key must name the class that is actually
   * injected.
   */
  @Binds
  @IntoMap
  @ClassKey(CreateAccountFragment.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      CreateAccountFragmentSubcomponent.Factory builder);

  @Subcomponent
  public interface CreateAccountFragmentSubcomponent
      extends AndroidInjector<CreateAccountFragment> {
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<CreateAccountFragment> {}
  }
}
