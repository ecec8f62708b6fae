/*
 * Connects a ServicesFragment to the views found under a source view. The constructor looks up
 * each id, casts it to the field's type and stores it in the fragment. It then installs touch
 * listeners on both switches and click listeners on both cancel buttons, and each listener calls
 * the fragment's handler. unbind reverses this once: it nulls the fields, removes the four
 * listeners and drops the target. The four private view fields exist so unbind can reach the views
 * that carry listeners.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class ServicesFragment_ViewBinding<T extends ServicesFragment> implements Unbinder {
  protected T target;

  private View zgServiceSwitchView;
  private View zgCancelButtonView;
  private View pgServiceSwitchView;
  private View pgCancelButtonView;

  @UiThread
  public ServicesFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredView throws IllegalStateException naming the field when the id is absent from
    // source. A layout missing any of these ids therefore fails at bind time.
    target.loadingZG = Utils.findRequiredView(source, R.id.loading_zg_services, "field 'loadingZG'");
    target.layoutZG = Utils.findRequiredView(source, R.id.zg_services_layout, "field 'layoutZG'");
    target.loadingPG = Utils.findRequiredView(source, R.id.loading_pg_services, "field 'loadingPG'");
    target.layoutPG = Utils.findRequiredView(source, R.id.pg_services_layout, "field 'layoutPG'");
    View view;
    view = Utils.findRequiredView(source, R.id.zg_services_switcher, "field 'zgServiceSwitch' and method 'touchZGSwitch'");
    // castView throws IllegalStateException if the found view is not a Switch.
    target.zgServiceSwitch = Utils.castView(view, R.id.zg_services_switcher, "field 'zgServiceSwitch'", Switch.class);
    zgServiceSwitchView = view;
    // The listener returns the handler's result. The handler returns false, so the Switch still
    // processes the touch itself.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.touchZGSwitch(p1);
      }
    });
    target.zgSwitcherText = Utils.findRequiredViewAsType(source, R.id.zg_services_switcher_text, "field 'zgSwitcherText'", TextView.class);
    target.zgAboutText = Utils.findRequiredViewAsType(source, R.id.zg_services_about_text, "field 'zgAboutText'", TextView.class);
    target.zgWarningText = Utils.findRequiredViewAsType(source, R.id.zg_servicec_warning_text, "field 'zgWarningText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.zg_services_cancel_button, "field 'zgCancelButton' and method 'clickZGCancel'");
    target.zgCancelButton = Utils.castView(view, R.id.zg_services_cancel_button, "field 'zgCancelButton'", Button.class);
    zgCancelButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself, so a quick
    // double tap yields one clickZGCancel call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam turns the clicked view into the Button that clickZGCancel's parameter
        // requires.
        target.clickZGCancel(Utils.<Button>castParam(p0, "doClick", 0, "clickZGCancel", 0));
      }
    });
    // The pg switch and cancel button are wired the same way as the zg ones above.
    view = Utils.findRequiredView(source, R.id.pg_services_switcher, "field 'pgServiceSwitch' and method 'touchPGSwitch'");
    target.pgServiceSwitch = Utils.castView(view, R.id.pg_services_switcher, "field 'pgServiceSwitch'", Switch.class);
    pgServiceSwitchView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.touchPGSwitch(p1);
      }
    });
    target.pgSwitcherText = Utils.findRequiredViewAsType(source, R.id.pg_services_switcher_text, "field 'pgSwitcherText'", TextView.class);
    target.pgAboutText = Utils.findRequiredViewAsType(source, R.id.pg_services_about_text, "field 'pgAboutText'", TextView.class);
    target.pgWarningText = Utils.findRequiredViewAsType(source, R.id.pg_servicec_warning_text, "field 'pgWarningText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pg_services_cancel_button, "field 'pgCancelButton' and method 'clickPGCancel'");
    target.pgCancelButton = Utils.castView(view, R.id.pg_services_cancel_button, "field 'pgCancelButton'", Button.class);
    pgCancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPGCancel(Utils.<Button>castParam(p0, "doClick", 0, "clickPGCancel", 0));
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.loadingZG = null;
    target.layoutZG = null;
    target.loadingPG = null;
    target.layoutPG = null;
    target.zgServiceSwitch = null;
    target.zgSwitcherText = null;
    target.zgAboutText = null;
    target.zgWarningText = null;
    target.zgCancelButton = null;
    target.pgServiceSwitch = null;
    target.pgSwitcherText = null;
    target.pgAboutText = null;
    target.pgWarningText = null;
    target.pgCancelButton = null;

    // Removing the listeners drops the handlers that capture target, so the views no longer
    // reference the fragment.
    zgServiceSwitchView.setOnTouchListener(null);
    zgServiceSwitchView = null;
    zgCancelButtonView.setOnClickListener(null);
    zgCancelButtonView = null;
    pgServiceSwitchView.setOnTouchListener(null);
    pgServiceSwitchView = null;
    pgCancelButtonView.setOnClickListener(null);
    pgCancelButtonView = null;

    this.target = null;
  }
}
