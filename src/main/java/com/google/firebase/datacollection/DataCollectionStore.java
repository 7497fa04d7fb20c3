/*
 * Answers whether the global switch, or a named SDK's own switch, is on at a moment the caller
 * passes in, reading shared preferences and the manifest meta-data. One store exists per
 * application context and is created lazily by getInstance. The two queries read preferences again
 * on every call, so nothing is cached between them. Because the caller supplies the current time,
 * the comparison does not depend on the device clock inside this class.
 */
package com.google.firebase.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The data collection switches of the app, each one on until a given time.
 *
 * <p>They are kept in the shared preferences file {@value #PREFS_NAME}: the long {@value #GLOBAL_KEY}
 * for the global switch and {@value #SDK_KEY_PREFIX}{@code <sdkName>} for an SDK's own switch, each
 * the time in milliseconds until which the switch is on (a value at or before now means off). An SDK
 * switch that was never stored is off. A global switch that was never stored follows the
 * application's meta-data {@value #DEFAULT_ENABLED_META_DATA}: on without an end unless it is false.
 */
class DataCollectionStore {
  static final String PREFS_NAME = "com.google.firebase.datacollection";
  static final String GLOBAL_KEY = "global";
  static final String SDK_KEY_PREFIX = "sdk.";
  static final String DEFAULT_ENABLED_META_DATA = "firebase_data_collection_default_enabled";

  private static DataCollectionStore instance;

  private final Context context;

  private DataCollectionStore(Context context) {
    this.context = context;
  }

  /**
   * The cached store is keyed by the application context, or by the given context when it has
   * none. A call with a different context replaces the instance, so the singleton always matches
   * the last context seen.
   */
  static synchronized DataCollectionStore getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (app == null) {
      app = context;
    }
    if (instance == null || instance.context != app) {
      instance = new DataCollectionStore(app);
    }
    return instance;
  }

  boolean isSdkEnabled(String sdkName, long nowMillis) {
    // The comparison is strict, so a stored end equal to nowMillis already counts as off. The
    // default 0 makes a missing key off for any positive time.
    return preferences().getLong(SDK_KEY_PREFIX + sdkName, 0L) > nowMillis;
  }

  boolean isGlobalEnabled(long nowMillis) {
    SharedPreferences prefs = preferences();
    // contains is checked first because a stored global value, even one long expired, overrides
    // the manifest default.
    if (prefs.contains(GLOBAL_KEY)) {
      return prefs.getLong(GLOBAL_KEY, 0L) > nowMillis;
    }
    return defaultGlobalEnabled();
  }

  private SharedPreferences preferences() {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private boolean defaultGlobalEnabled() {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      // Missing meta-data and a missing key both give true; only an explicit false turns the
      // default off.
      return metaData == null || metaData.getBoolean(DEFAULT_ENABLED_META_DATA, true);
    } catch (PackageManager.NameNotFoundException e) {
      return true;
    }
  }
}
