/*
 * Provides the one shared, stateless factory that the component container calls to build a
 * DataCollectionManager. It gives the manager the Context it takes from the container.
 */
package com.google.firebase.datacollection;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class DataCollectionComponentFactory implements ComponentFactory {
  private static final DataCollectionComponentFactory INSTANCE = new DataCollectionComponentFactory();

  private DataCollectionComponentFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new DataCollectionManager(container.get(Context.class));
  }
}
