/*
 * Collects library name and version pairs in a process-wide singleton, keeping them unique and in
 * the order they were first registered. Both methods synchronize on the instance, so registrations
 * from several threads are serialized with reads.
 */
package com.google.firebase.heartbeat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Library versions registered while the app runs, outside the component container; {@link
 * HeartbeatInfoImpl} adds them to the user agent.
 */
public final class HeartbeatController {
  private static final HeartbeatController INSTANCE = new HeartbeatController();

  /**
   * LinkedHashSet drops duplicates through LibraryVersion.equals and keeps insertion order.
   */
  private final Set<LibraryVersion> libraryVersions = new LinkedHashSet<>();

  private HeartbeatController() {}

  public static HeartbeatController getInstance() {
    return INSTANCE;
  }

  /** Adds a library to the user agent; registering the same name and version again changes nothing. */
  public synchronized void registerVersion(String name, String version) {
    libraryVersions.add(new LibraryVersion(name, version));
  }

  /** The registered versions, in registration order. */
  public synchronized Set<LibraryVersion> getLibraryVersions() {
    // Returns a copy, so the caller iterates a snapshot that later registrations cannot change.
    return Collections.unmodifiableSet(new LinkedHashSet<>(libraryVersions));
  }
}
