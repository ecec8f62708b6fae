/*
 * Wires ContactsFragment's header views: the search view and title are looked up into the
 * fragment's fields, and btn_back gets a debouncing click listener that calls backButton. Each
 * lookup throws if the id is absent from the given root. unbind reverses all of this once.
 */
package ru.galvarix.rbt.view.activity.frag.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SearchView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.view.marquee.MarqueeTextView;

public class ContactsFragment_ViewBinding<T extends ContactsFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener it attached.
   */
  private View view2131558622;

  @UiThread
  public ContactsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.searchView = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'searchView'", SearchView.class);
    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'headerTitle'", MarqueeTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'backButton'");
    view2131558622 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is cast to backButton's ImageView parameter before the call.
        target.backButton(Utils.castParam(p0, "doClick", 0, "backButton", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchView = null;
    target.headerTitle = null;

    // The listener is removed before the reference is dropped, so the view no longer calls into
    // the fragment.
    view2131558622.setOnClickListener(null);
    view2131558622 = null;

    this.target = null;
  }
}
