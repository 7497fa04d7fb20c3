/*
 * Reports which data collection switches are on for a named SDK, using a store obtained for the
 * app Context. createComponent registers the manager as the DataCollectionChecker and requires a
 * Context so the factory can build it. getState reads the SDK flag and the global flag at one
 * shared timestamp and folds them into one of four states.
 */
package com.google.firebase.datacollection;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/** Decides which data collection state applies to an SDK. */
public class DataCollectionManager implements DataCollectionChecker {
  private DataCollectionStore store;

  DataCollectionManager(Context context) {
    store = DataCollectionStore.getInstance(context);
  }

  public static Component<DataCollectionChecker> createComponent() {
    Component.Builder builder = Component.builder(DataCollectionChecker.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(DataCollectionComponentFactory.getInstance());

    return builder.build();
  }

  @Override
  public State getState(String sdkName) {
    // Both flags are checked against the same instant, so the SDK answer and the global answer
    // cannot straddle an expiry boundary.
    long now = System.currentTimeMillis();

    boolean sdkEnabled = store.isSdkEnabled(sdkName, now);
    boolean globalEnabled = store.isGlobalEnabled(now);

    if (sdkEnabled && globalEnabled) {
      return State.COMBINED;
    } else if (globalEnabled) {
      return State.GLOBAL;
    } else if (sdkEnabled) {
      return State.SDK;
    } else {
      return State.NONE;
    }
  }
}
