/*
 * Enum singleton factory: every get() builds a new ServicesEntityMapper, while create() always
 * returns INSTANCE.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum ServicesEntityMapper_Factory implements Factory<ServicesEntityMapper> {
  INSTANCE;

  @Override
  public ServicesEntityMapper get() {
    return new ServicesEntityMapper();
  }

  public static Factory<ServicesEntityMapper> create() {
    return INSTANCE;
  }
}
