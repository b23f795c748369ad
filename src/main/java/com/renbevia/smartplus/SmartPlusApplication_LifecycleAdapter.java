/*
 * Forwards two application lifecycle events to SmartPlusApplication: ON_STOP calls
 * onApplicationStop and ON_RESUME calls onApplicationResume, while other events and the onAny pass
 * do nothing.
 */
package com.renbevia.smartplus;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SmartPlusApplication_LifecycleAdapter implements GeneratedAdapter {
  final SmartPlusApplication mReceiver;

  SmartPlusApplication_LifecycleAdapter(SmartPlusApplication receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      // With a logger, approveCall decides whether the call runs; with a null logger the call
      // always goes through.
      if (!hasLogger || logger.approveCall("onApplicationStop", 1)) {
        mReceiver.onApplicationStop();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("onApplicationResume", 1)) {
        mReceiver.onApplicationResume();
      }
      return;
    }
  }
}
