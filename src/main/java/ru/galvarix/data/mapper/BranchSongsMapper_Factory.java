/*
 * Dagger factory held in one enum constant that builds a new BranchSongsMapper on every get call.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum BranchSongsMapper_Factory implements Factory<BranchSongsMapper> {
  INSTANCE;

  @Override
  public BranchSongsMapper get() {
    return new BranchSongsMapper();
  }

  public static Factory<BranchSongsMapper> create() {
    return INSTANCE;
  }
}
