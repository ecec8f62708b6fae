/*
 * Connects CabinetFragment's annotated button and hint fields, and its click handlers, to views
 * inside the inflated cabinet layout, and undoes all of it in unbind. The constructor looks up
 * each id with findRequiredView, which throws if the layout lacks it, so every id named here must
 * exist in the layout passed in. Clicks are wrapped in ButterKnife's DebouncingOnClickListener,
 * which drops further clicks arriving before the first one has been handled, and each wrapper
 * casts the clicked View to the handler's parameter type. unbind clears the target's fields,
 * removes every listener and drops the target, so it works only once.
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

public class CabinetFragment_ViewBinding<T extends CabinetFragment> implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Each of these view fields keeps one clicked view only so that unbind can detach its listener.
   */
  private View view2131558534;

  private View view2131558538;

  private View view2131558540;

  private View view2131558535;

  private View view2131558536;

  private View view2131558539;

  private View view2131558537;

  @UiThread
  public CabinetFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the error message thrown when the id is missing from
    // the layout.
    view = Utils.findRequiredView(source, R.id.action_my_melodies, "field 'myMelodiesButton' and method 'clickMyMelodies'");
    // castView checks that the found view is a Button before assigning it to the field.
    target.myMelodiesButton = Utils.castView(view, R.id.action_my_melodies, "field 'myMelodiesButton'", Button.class);
    view2131558534 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked View to Button because clickMyMelodies declares a Button
        // parameter; changing that parameter type requires this cast to match.
        target.clickMyMelodies(Utils.castParam(p0, "doClick", 0, "clickMyMelodies", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_change_account, "field 'changeAccountButton' and method 'clickChangeAccount'");
    target.changeAccountButton = Utils.castView(view, R.id.action_change_account, "field 'changeAccountButton'", Button.class);
    view2131558538 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickChangeAccount(Utils.castParam(p0, "doClick", 0, "clickChangeAccount", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_remove_account, "field 'removeAccountButton' and method 'clickRemoveAccount'");
    target.removeAccountButton = Utils.castView(view, R.id.action_remove_account, "field 'removeAccountButton'", Button.class);
    view2131558540 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRemoveAccount(Utils.castParam(p0, "doClick", 0, "clickRemoveAccount", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_favorites, "field 'favortitesButton' and method 'clickFavorites'");
    target.favortitesButton = Utils.castView(view, R.id.action_favorites, "field 'favortitesButton'", Button.class);
    view2131558535 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFavorites(Utils.castParam(p0, "doClick", 0, "clickFavorites", 0));
      }
    });
    // The hint is bound as a plain View, so no cast is needed and it has no click handler.
    target.cabinetHint = Utils.findRequiredView(source, R.id.hint, "field 'cabinetHint'");
    // The remaining three views get click handlers but no fields on the fragment.
    view = Utils.findRequiredView(source, R.id.action_my_services, "method 'clickServices'");
    view2131558536 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickServices(Utils.castParam(p0, "doClick", 0, "clickServices", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_faq, "method 'clickFaq'");
    view2131558539 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFaq(Utils.castParam(p0, "doClick", 0, "clickFaq", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_copy_tone, "method 'clickCopy'");
    view2131558537 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCopy(Utils.castParam(p0, "doClick", 0, "clickCopy", 0));
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, because the first one set target to null at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After these assignments the fragment's bound fields are null, so code touching them after
    // unbind must check first.
    target.myMelodiesButton = null;
    target.changeAccountButton = null;
    target.removeAccountButton = null;
    target.favortitesButton = null;
    target.cabinetHint = null;

    // Listeners are removed so the views no longer hold references back to the fragment.
    view2131558534.setOnClickListener(null);
    view2131558534 = null;
    view2131558538.setOnClickListener(null);
    view2131558538 = null;
    view2131558540.setOnClickListener(null);
    view2131558540 = null;
    view2131558535.setOnClickListener(null);
    view2131558535 = null;
    view2131558536.setOnClickListener(null);
    view2131558536 = null;
    view2131558539.setOnClickListener(null);
    view2131558539 = null;
    view2131558537.setOnClickListener(null);
    view2131558537 = null;

    this.target = null;
  }
}
