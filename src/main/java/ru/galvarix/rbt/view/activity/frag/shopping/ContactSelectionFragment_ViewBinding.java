/*
 * Binds a ContactSelectionFragment's views. The constructor finds the search view and the marquee
 * header title in the source view and stores them in the target's fields, then puts a debouncing
 * click listener on the back button that calls target.backButton. unbind undoes this by clearing
 * both fields and the listener, and it may run only once because a second call throws.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.view.marquee.MarqueeTextView;

public class ContactSelectionFragment_ViewBinding<T extends ContactSelectionFragment> implements Unbinder {
  protected T target;

  /**
   * Holds the back button view so that unbind can remove the listener the constructor attached.
   */
  private View view2131558622;

  @UiThread
  public ContactSelectionFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.searchView = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'searchView'", SearchView.class);
    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'headerTitle'", MarqueeTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButton'");
    view2131558622 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is cast to ImageView before it is passed on, so backButton receives the
        // typed button.
        target.backButton(Utils.<ImageView>castParam(p0, "doClick", 0, "backButton", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchView = null;
    target.headerTitle = null;

    view2131558622.setOnClickListener(null);
    view2131558622 = null;

    this.target = null;
  }
}
