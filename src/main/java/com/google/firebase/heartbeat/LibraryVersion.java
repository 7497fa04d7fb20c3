/*
 * Holds an immutable, non-null name and version whose equality and hash depend on both fields, so
 * it can serve as a set element for removing duplicate registrations.
 */
package com.google.firebase.heartbeat;

/** A library's name and version, as the user agent shows it ("name/version"). */
public final class LibraryVersion {
  private final String name;
  private final String version;

  public LibraryVersion(String name, String version) {
    // Rejecting nulls here lets equals and hashCode dereference both fields without checks.
    if (name == null || version == null) {
      throw new NullPointerException("name and version must not be null");
    }
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    return name.equals(other.name) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + version.hashCode();
  }
}
