/*
 * Provides the one shared factory that the component container calls to produce the HeartbeatInfo.
 * It passes the container to HeartbeatInfoImpl.createHeartbeatInfo, which pulls the registered
 * LibraryVersion set from it.
 */
package com.google.firebase.heartbeat;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * The component factory that provides a {@link HeartbeatInfo} implementation.
 */
final class HeartbeatComponentFactory implements ComponentFactory {

  private static final HeartbeatComponentFactory INSTANCE = new HeartbeatComponentFactory();

  private HeartbeatComponentFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return HeartbeatInfoImpl.createHeartbeatInfo(container);
  }
}
