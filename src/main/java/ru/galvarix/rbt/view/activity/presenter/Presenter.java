/*
 * Binds a presenter to its root view, typed by A.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.view.View;

public interface Presenter<A extends View> {
	void setView(A view);
}
