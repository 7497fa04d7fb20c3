/*
 * Declares the query an SDK makes to learn which data collection switches apply to it, answered as
 * one of four states.
 */
package com.google.firebase.datacollection;

/** Tells which data collection switches are on for an SDK. */
public interface DataCollectionChecker {

  /** Which switches are on: none, the SDK's own, the global one, or both. */
  enum State {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
  }

  State getState(String sdkName);
}
