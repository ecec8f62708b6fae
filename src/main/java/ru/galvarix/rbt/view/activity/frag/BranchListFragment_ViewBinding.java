/*
 * Binds BranchListFragment's loading and content fields to views in the inflated layout and routes
 * clicks on the save and skip buttons to saveSubmit and skip. The constructor does every lookup
 * and listener setup; unbind reverses it, may be called only once, and afterwards the target is no
 * longer referenced.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class BranchListFragment_ViewBinding<T extends BranchListFragment> implements Unbinder {
  protected T target;

  private View view2131558592;

  private View view2131558593;

  @UiThread
  public BranchListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, so the layout must contain all four ids.
    target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");
    target.content = Utils.findRequiredView(source, R.id.content, "field 'content'");
    view = Utils.findRequiredView(source, R.id.save_branch_button, "method 'saveSubmit'");
    // The button views are kept so that unbind can detach their listeners.
    view2131558592 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap does not save or
    // navigate twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to Button, the parameter type that saveSubmit declares.
        target.saveSubmit(Utils.<Button>castParam(p0, "doClick", 0, "saveSubmit", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.skip_button, "method 'skip'");
    view2131558593 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skip(Utils.<Button>castParam(p0, "doClick", 0, "skip", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.loading = null;
    target.content = null;

    view2131558592.setOnClickListener(null);
    view2131558592 = null;
    view2131558593.setOnClickListener(null);
    view2131558593 = null;

    this.target = null;
  }
}
