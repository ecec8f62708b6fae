/*
 * Fills BaseActivity's navigator field. It first runs the AppCompatActivity supertype injector,
 * then assigns a navigator taken from the provider.
 */
package ru.galvarix.rbt.view.activity;

import android.support.v7.app.AppCompatActivity;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.rbt.navigator.Navigator;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<Navigator> navigatorProvider;

  public BaseActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<Navigator> navigatorProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert navigatorProvider != null;
    this.navigatorProvider = navigatorProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // Rejects a null activity before any injector is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members first, so the base class's fields are set before this class's own.
    supertypeInjector.injectMembers(instance);
    // Writes the field directly, which works because the injector shares BaseActivity's package
    // and the field has default access.
    instance.navigator = navigatorProvider.get();
  }

  public static MembersInjector<BaseActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector, Provider<Navigator> navigatorProvider) {
    return new BaseActivity_MembersInjector(supertypeInjector, navigatorProvider);
  }
}
