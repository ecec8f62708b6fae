/*
 * Connects a SubscribeServiceFragment to its inflated view. The constructor finds the subscribe
 * button in source and sends its debounced clicks to the target's onSubscribeClick. unbind removes
 * that listener and drops both references. Each binding can be unbound only once, because a second
 * unbind finds target null and throws.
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

public class SubscribeServiceFragment_ViewBinding<T extends SubscribeServiceFragment> implements Unbinder {
  protected T target;

  private View view2131558703;

  @UiThread
  public SubscribeServiceFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source has no view with this id. The quoted text names the
    // binding in that error message.
    view = Utils.findRequiredView(source, R.id.services_subscribe_button, "method 'onSubscribeClick'");
    view2131558703 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscribeClick(Utils.<Button>castParam(p0, "doClick", 0, "onSubscribeClick", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    view2131558703.setOnClickListener(null);
    view2131558703 = null;

    this.target = null;
  }
}
