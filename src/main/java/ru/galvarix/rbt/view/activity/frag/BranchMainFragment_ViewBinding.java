/*
 * Connects the three menu buttons of BranchMainFragment to its single OnClick method and
 * disconnects them again on unbind. No fields are set on the fragment, so only the three button
 * views are remembered for cleanup.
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

public class BranchMainFragment_ViewBinding<T extends BranchMainFragment> implements Unbinder {
  protected T target;

  private View view2131558594;

  private View view2131558595;

  private View view2131558596;

  @UiThread
  public BranchMainFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each of the three ids must exist in the layout, because findRequiredView throws otherwise.
    view = Utils.findRequiredView(source, R.id.bm_settings, "method 'OnClick'");
    view2131558594 = view;
    // Each button gets the same kind of listener; the clicked view itself is passed on, so OnClick
    // can read its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam turns the clicked view into the Button parameter that OnClick declares.
        target.OnClick(Utils.<Button>castParam(p0, "doClick", 0, "OnClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.bm_call_list, "method 'OnClick'");
    view2131558595 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(Utils.<Button>castParam(p0, "doClick", 0, "OnClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.bm_skip_button, "method 'OnClick'");
    view2131558596 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(Utils.<Button>castParam(p0, "doClick", 0, "OnClick", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Stops a second unbind, which would otherwise try to clear views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");


    // Listeners are removed before the references are dropped, so the views stop calling into the
    // fragment.
    view2131558594.setOnClickListener(null);
    view2131558594 = null;
    view2131558595.setOnClickListener(null);
    view2131558595 = null;
    view2131558596.setOnClickListener(null);
    view2131558596 = null;

    this.target = null;
  }
}
