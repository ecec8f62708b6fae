/*
 * Connects a FaqServicesFragment view to the fragment and undoes this on unbind. The constructor
 * assigns the WebView field, then finds the close button, keeps it, and gives it a debouncing
 * listener that calls closeButtonClick with the view cast to Button. unbind nulls the WebView
 * field, detaches the listener, and throws if called a second time.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.galvarix.rbt.R;

public class FaqServicesFragment_ViewBinding<T extends FaqServicesFragment> implements Unbinder {
  protected T target;

  private View view2131558606;

  @UiThread
  public FaqServicesFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // This throws if the layout has no view with this id or the view is not a WebView.
    target.faqServicesWebView = Utils.findRequiredViewAsType(source, R.id.faq_services_webview, "field 'faqServicesWebView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.action_close, "method 'closeButtonClick'");
    view2131558606 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeButtonClick(Utils.<Button>castParam(p0, "doClick", 0, "closeButtonClick", 0));
      }
    });
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.faqServicesWebView = null;

    // Detaching the listener drops its hold on the fragment, so the close button no longer keeps
    // the fragment reachable.
    view2131558606.setOnClickListener(null);
    view2131558606 = null;

    this.target = null;
  }
}
