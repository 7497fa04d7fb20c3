package com.google.firebase.heartbeat;

/** Tells which libraries, with their versions, the app runs. */
public interface HeartbeatInfo {

  /** "name/version name/version ...". */
  String getUserAgent();
}
