/*
 * Binds CopySetPhoneFragment's phone field and its copy and contacts click handlers to the
 * inflated layout, and undoes them in unbind. Missing ids throw during construction, and clicks go
 * through ButterKnife's DebouncingOnClickListener, which drops further clicks arriving before the
 * first one has been handled.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class CopySetPhoneFragment_ViewBinding<T extends CopySetPhoneFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listeners.
   */
  private View view2131558598;

  private View view2131558570;

  @UiThread
  public CopySetPhoneFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Looks up the id and checks that the view is an EditText in one call.
    target.displayPhoneText = Utils.findRequiredViewAsType(source, R.id.copy_phone, "field 'displayPhoneText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.copy_button, "method 'onCopyButtonClick'");
    view2131558598 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked View is cast to Button to match onCopyButtonClick's parameter; the contacts
        // handler below casts to ImageView the same way.
        target.onCopyButtonClick(Utils.castParam(p0, "doClick", 0, "onCopyButtonClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.contacts_icon, "method 'onContactIconClick'");
    view2131558570 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactIconClick(Utils.castParam(p0, "doClick", 0, "onContactIconClick", 0));
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The phone field becomes null, so onResume must not run on this fragment after unbind.
    target.displayPhoneText = null;

    view2131558598.setOnClickListener(null);
    view2131558598 = null;
    view2131558570.setOnClickListener(null);
    view2131558570 = null;

    this.target = null;
  }
}
