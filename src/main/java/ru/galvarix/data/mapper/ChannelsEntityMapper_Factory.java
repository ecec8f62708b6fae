/*
 * Dagger factory held in one enum constant that builds a new ChannelsEntityMapper on every get
 * call.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum  ChannelsEntityMapper_Factory implements Factory<ChannelsEntityMapper> {
  INSTANCE;

  @Override
  public ChannelsEntityMapper get() {
    return new ChannelsEntityMapper();
  }

  public static Factory<ChannelsEntityMapper> create() {
    return INSTANCE;
  }
}
