/*
 * Connects the two rows in a FaqAbout view to the fragment's click methods and undoes this on
 * unbind. The constructor finds each row in the source view and keeps it in a field. It then
 * installs a debouncing listener that casts the clicked view to RelativeLayout and calls
 * clickMyMelodies or clickFavorites. unbind clears both listeners and references, and may be
 * called only once.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class FaqAbout_ViewBinding<T extends FaqAbout> implements Unbinder {
  protected T target;

  private View view2131558581;

  private View view2131558585;

  @UiThread
  public FaqAbout_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks this id, so both rows must exist in the inflated
    // layout. The string only names the binding in that error.
    view = Utils.findRequiredView(source, R.id.zg_about_button, "method 'clickMyMelodies'");
    view2131558581 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMyMelodies(Utils.<RelativeLayout>castParam(p0, "doClick", 0, "clickMyMelodies", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.pg_about_button, "method 'clickFavorites'");
    view2131558585 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFavorites(Utils.<RelativeLayout>castParam(p0, "doClick", 0, "clickFavorites", 0));
      }
    });
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Removing the listeners drops their hold on target, so the views no longer keep the fragment
    // reachable.
    view2131558581.setOnClickListener(null);
    view2131558581 = null;
    view2131558585.setOnClickListener(null);
    view2131558585 = null;

    this.target = null;
  }
}
