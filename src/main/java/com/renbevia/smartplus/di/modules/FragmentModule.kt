/*
 * Registers the fragments that dagger.android may inject, using the same per-class injector
 * factories as the activity list. The module is installed directly on ApplicationComponent, so
 * each fragment's subcomponent is a child of the application graph, not of its host activity's
 * subcomponent. Fragments therefore see only application-level bindings.
 */
package com.renbevia.smartplus.di.modules

import com.renbevia.smartplus.presentation.refactor_view.createaccount.CreateAccountFragment
import com.renbevia.smartplus.presentation.refactor_view.createaccount.VerificationFragment
import com.renbevia.smartplus.presentation.refactor_view.forgetpassword.ForgetPasswordFragment
import com.renbevia.smartplus.presentation.refactor_view.room.DeviceListFragment
import com.renbevia.smartplus.presentation.refactor_view.room.MasterControlFragment
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginFragment

import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class FragmentModule {

    /**
     * A fragment that is missing from this list fails at runtime when it is injected, because no
     * factory is keyed to its class.
     */
    @ContributesAndroidInjector
    abstract fun bindLoginFragment(): LoginFragment

    @ContributesAndroidInjector
    abstract fun bindCreateAccountFragment(): CreateAccountFragment

    @ContributesAndroidInjector
    abstract fun bindForgetPasswordFragment(): ForgetPasswordFragment

    @ContributesAndroidInjector
    abstract fun bindVerificationFragment(): VerificationFragment

    @ContributesAndroidInjector
    abstract fun bindMasterControlFragment(): MasterControlFragment

    @ContributesAndroidInjector
    abstract fun bindDeviceListFragment(): DeviceListFragment
}
