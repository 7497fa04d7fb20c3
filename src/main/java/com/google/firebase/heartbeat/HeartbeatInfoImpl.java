/*
 * Builds a user-agent string of name/version pairs, separated by spaces, from the LibraryVersion
 * set that the container collects. That part is formatted once at construction and kept. Each
 * getUserAgent call appends whatever extra versions the HeartbeatController reports at that
 * moment, so those can change after construction. createComponent declares the set dependency and
 * sends creation through HeartbeatComponentFactory.
 */
package com.google.firebase.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of {@link HeartbeatInfo}.
 *
 */
public class HeartbeatInfoImpl implements HeartbeatInfo {

  private final String userAgent;

  private final HeartbeatController heartbeatController;

  /* Creates an instance from a set of {@link LibraryVersion}s. */
  HeartbeatInfoImpl(
      Set<LibraryVersion> libraryVersions,
      HeartbeatController heartbeatController) {
    this.userAgent = formatLibraries(libraryVersions);
    this.heartbeatController = heartbeatController;
  }

  static HeartbeatInfo createHeartbeatInfo(ComponentContainer container) {
    return new HeartbeatInfoImpl(
        container.setOf(LibraryVersion.class), HeartbeatController.getInstance());
  }

  /**
   * Formats libraries into a string.
   *
   * <p>Format: library1/version library2/version ...
   */
  private static String formatLibraries(Set<LibraryVersion> libraries) {
    StringBuilder result = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraries.iterator();
    while (iterator.hasNext()) {
      LibraryVersion library = iterator.next();
      result.append(library.getName()).append('/').append(library.getVersion());
      // A separator is written only when another entry follows, so {a/1, b/2} gives "a/1 b/2" with
      // no trailing space, and an empty set gives an empty string.
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }
    return result.toString();
  }

  public static Component<HeartbeatInfo> createComponent() {
    Component.Builder builder =
        Component.builder(HeartbeatInfo.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(HeartbeatComponentFactory.getInstance());
    return builder.build();
  }

  /** {@inheritDoc} */
  @Override
  public String getUserAgent() {

    // No extra library versions to append.
    if (heartbeatController.getLibraryVersions().isEmpty()) {
      return userAgent;
    }

    // The single space joins the two parts; with controller versions {c/3}, "a/1 b/2" becomes "a/1
    // b/2 c/3".
    return userAgent + " " + formatLibraries(heartbeatController.getLibraryVersions());
  }
}
