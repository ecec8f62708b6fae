/*
 * Dagger factory held in one enum constant that builds a new MelodyChildEntityMapper on every get
 * call.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum  MelodyChildEntityMapper_Factory implements Factory<MelodyChildEntityMapper> {
  INSTANCE;

  @Override
  public MelodyChildEntityMapper get() {
    return new MelodyChildEntityMapper();
  }

  public static Factory<MelodyChildEntityMapper> create() {
    return INSTANCE;
  }
}
