/*
 * Enum singleton factory: every get() builds a new MusicBoxesEntityMapper, while create() always
 * hands back the one INSTANCE.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum MusicBoxesEntityMapper_Factory implements Factory<MusicBoxesEntityMapper> {
  INSTANCE;

  @Override
  public MusicBoxesEntityMapper get() {
    return new MusicBoxesEntityMapper();
  }

  public static Factory<MusicBoxesEntityMapper> create() {
    return INSTANCE;
  }
}
