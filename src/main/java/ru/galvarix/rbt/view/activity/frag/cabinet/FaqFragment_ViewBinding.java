/*
 * Binds the FaqFragment view's four buttons and its version TextView to the fragment's fields,
 * wires each button to its click method, and reverses all of this in unbind. For each button, the
 * constructor finds the view, casts it to Button into the matching field, and keeps the raw view
 * for unbinding. It then sets a debouncing listener that calls the handler with the view cast back
 * to Button. unbind nulls the fragment's fields first, then detaches the listeners, and can run
 * only once per binding.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class FaqFragment_ViewBinding<T extends FaqFragment> implements Unbinder {
  protected T target;

  private View view2131558602;

  private View view2131558603;

  private View view2131558604;

  private View view2131558605;

  @UiThread
  public FaqFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The lookup throws if the id is missing, and castView throws if the view is not a Button, so
    // the layout must supply a Button for each id. The description string appears only in those
    // errors.
    view = Utils.findRequiredView(source, R.id.action_details, "field 'detailsButton' and method 'clickMyMelodies'");
    target.detailsButton = Utils.castView(view, R.id.action_details, "field 'detailsButton'", Button.class);
    view2131558602 = view;
    // A debouncing listener ignores further clicks, on this or any other debounced view, until it
    // re-enables itself on a later main-thread pass. This keeps a double tap from opening two
    // pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMyMelodies(Utils.<Button>castParam(p0, "doClick", 0, "clickMyMelodies", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_about, "field 'aboutButton' and method 'clickFavorites'");
    target.aboutButton = Utils.castView(view, R.id.action_about, "field 'aboutButton'", Button.class);
    view2131558603 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFavorites(Utils.<Button>castParam(p0, "doClick", 0, "clickFavorites", 0));
      }
    });
    // Handler names do not follow the ids; for example, this id calls clickChangeAccount. Follow
    // the mapping here, not the names.
    view = Utils.findRequiredView(source, R.id.action_other_megafon, "field 'otherMegafonButton' and method 'clickChangeAccount'");
    target.otherMegafonButton = Utils.castView(view, R.id.action_other_megafon, "field 'otherMegafonButton'", Button.class);
    view2131558604 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickChangeAccount(Utils.<Button>castParam(p0, "doClick", 0, "clickChangeAccount", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.action_other_galvarix, "field 'otherGalvarix' and method 'clickServices'");
    target.otherGalvarix = Utils.castView(view, R.id.action_other_galvarix, "field 'otherGalvarix'", Button.class);
    view2131558605 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickServices(Utils.<Button>castParam(p0, "doClick", 0, "clickServices", 0));
      }
    });
    // The version label has no click method, so it gets no stored view and has nothing to detach
    // in unbind.
    target.faqHintVersion = Utils.findRequiredViewAsType(source, R.id.faq_hint_version, "field 'faqHintVersion'", TextView.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After unbind, any later access to these fields in the fragment reads null.
    target.detailsButton = null;
    target.aboutButton = null;
    target.otherMegafonButton = null;
    target.otherGalvarix = null;
    target.faqHintVersion = null;

    // These stored views are the same objects as the buttons just cleared. They are held
    // separately so their listeners can still be removed after the fragment's fields are nulled.
    view2131558602.setOnClickListener(null);
    view2131558602 = null;
    view2131558603.setOnClickListener(null);
    view2131558603 = null;
    view2131558604.setOnClickListener(null);
    view2131558604 = null;
    view2131558605.setOnClickListener(null);
    view2131558605 = null;

    this.target = null;
  }
}
