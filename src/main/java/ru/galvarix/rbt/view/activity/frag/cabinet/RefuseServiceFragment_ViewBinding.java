/*
 * Connects the cancel button in the fragment's view to onUnsubscribeClick through a debouncing
 * click listener, casting the clicked view to Button. The button is looked up as a required view.
 * It is kept so unbind can remove its listener. unbind clears both references, and a second call
 * throws IllegalStateException.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class RefuseServiceFragment_ViewBinding<T extends RefuseServiceFragment> implements Unbinder {
  protected T target;

  private View view2131558702;

  @UiThread
  public RefuseServiceFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.services_cancel_button, "method 'onUnsubscribeClick'");
    view2131558702 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnsubscribeClick(Utils.<Button>castParam(p0, "doClick", 0, "onUnsubscribeClick", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    view2131558702.setOnClickListener(null);
    view2131558702 = null;

    this.target = null;
  }
}
