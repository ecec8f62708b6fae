/*
 * Dagger factory held in one enum constant that builds a new BranchesEntityMapper on every get
 * call.
 */
package ru.galvarix.data.mapper;

import dagger.internal.Factory;

public enum  BranchesEntityMapper_Factory implements Factory<BranchesEntityMapper> {
  INSTANCE;

  @Override
  public BranchesEntityMapper get() {
    return new BranchesEntityMapper();
  }

  public static Factory<BranchesEntityMapper> create() {
    return INSTANCE;
  }
}
