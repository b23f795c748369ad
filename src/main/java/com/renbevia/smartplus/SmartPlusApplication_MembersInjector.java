/*
 * Sets the dispatchingAndroidInjector and firebaseJobDispatcher fields of a SmartPlusApplication
 * from two Dagger providers. create wraps the providers in an injector, and injectMembers takes
 * one value from each provider and hands it to the matching static setter. Callers can also use
 * the setters directly. The setters assign the fields from outside the class, so those fields
 * cannot be private in SmartPlusApplication.
 */
package com.renbevia.smartplus;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class SmartPlusApplication_MembersInjector implements MembersInjector<SmartPlusApplication> {
  private final Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider;

  private final Provider<FirebaseJobDispatcher> firebaseJobDispatcherProvider;

  public SmartPlusApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider,
      Provider<FirebaseJobDispatcher> firebaseJobDispatcherProvider) {
    this.dispatchingAndroidInjectorProvider = dispatchingAndroidInjectorProvider;
    this.firebaseJobDispatcherProvider = firebaseJobDispatcherProvider;
  }

  public static MembersInjector<SmartPlusApplication> create(
      Provider<DispatchingAndroidInjector<Object>> dispatchingAndroidInjectorProvider,
      Provider<FirebaseJobDispatcher> firebaseJobDispatcherProvider) {
    return new SmartPlusApplication_MembersInjector(dispatchingAndroidInjectorProvider, firebaseJobDispatcherProvider);
  }

  @Override
  public void injectMembers(SmartPlusApplication instance) {
    // get() is called on every injection, so an unscoped provider may supply a new object each
    // time.
    injectDispatchingAndroidInjector(instance, dispatchingAndroidInjectorProvider.get());
    injectFirebaseJobDispatcher(instance, firebaseJobDispatcherProvider.get());
  }

  public static void injectDispatchingAndroidInjector(SmartPlusApplication instance, DispatchingAndroidInjector<Object> dispatchingAndroidInjector) {
    instance.dispatchingAndroidInjector = dispatchingAndroidInjector;
  }

  public static void injectFirebaseJobDispatcher(SmartPlusApplication instance, FirebaseJobDispatcher firebaseJobDispatcher) {
    instance.firebaseJobDispatcher = firebaseJobDispatcher;
  }
}
