package ru.galvarix.rbt.internal.di;

/**
 * Interface for classes that want to expose a component for use via dependencyInjection.
 *
 * @param <C> The type of the exposed component.
 */
public interface HasComponent<C> {
  /**
   * Returns the component that callers use for injection.
   */
  C getComponent();
}
