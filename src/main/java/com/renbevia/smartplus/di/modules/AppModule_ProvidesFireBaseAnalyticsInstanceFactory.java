package com.renbevia.smartplus.di.modules;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that calls AppModule for a FirebaseAnalytics on every get(); it keeps no instance
 * of its own, so any reuse depends on the component's scoping.
 */
public final class AppModule_ProvidesFireBaseAnalyticsInstanceFactory implements Factory<FirebaseAnalytics> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvidesFireBaseAnalyticsInstanceFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    return providesFireBaseAnalyticsInstance(module, contextProvider.get());
  }

  public static AppModule_ProvidesFireBaseAnalyticsInstanceFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvidesFireBaseAnalyticsInstanceFactory(module, contextProvider);
  }

  public static FirebaseAnalytics providesFireBaseAnalyticsInstance(AppModule instance,
      Context context) {
    // The provides method is not marked @Nullable, so a null result throws NullPointerException
    // here with this message instead of reaching the injection site.
    return Preconditions.checkNotNull(instance.providesFireBaseAnalyticsInstance(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
