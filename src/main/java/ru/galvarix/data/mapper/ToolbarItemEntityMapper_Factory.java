/*
 * Enum singleton factory: every get() builds a new ToolbarItemEntityMapper, while create() always
 * hands back the one INSTANCE.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum ToolbarItemEntityMapper_Factory implements Factory<ToolbarItemEntityMapper> {
  INSTANCE;

  @Override
  public ToolbarItemEntityMapper get() {
    return new ToolbarItemEntityMapper();
  }

  public static Factory<ToolbarItemEntityMapper> create() {
    return INSTANCE;
  }
}
