/*
 * Dagger factory held in one enum constant that builds a new MelodyEntityMapper on every get call.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum  MelodyEntityMapper_Factory implements Factory<MelodyEntityMapper> {
  INSTANCE;

  @Override
  public MelodyEntityMapper get() {
    return new MelodyEntityMapper();
  }

  public static Factory<MelodyEntityMapper> create() {
    return INSTANCE;
  }
}
