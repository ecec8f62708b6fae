/*
 * A single enum-held factory that creates a new Navigator on every get; nothing here caches
 * navigators.
 */
package ru.galvarix.rbt.navigator;

import dagger.internal.Factory;

public enum Navigator_Factory implements Factory<Navigator> {
  INSTANCE;

  @Override
  public Navigator get() {
    return new Navigator();
  }

  public static Factory<Navigator> create() {
    return INSTANCE;
  }
}
