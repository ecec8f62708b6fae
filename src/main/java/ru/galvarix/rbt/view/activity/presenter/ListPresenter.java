package ru.galvarix.rbt.view.activity.presenter;

import android.view.View;

import java.util.List;

/**
 * Adds list operations over items of type A to a presenter bound to a view of type B.
 */
public interface ListPresenter<A,B extends View> extends Presenter<B> {
	void addData(List<A> data);
	void addData(A data);

	/**
	 * Replaces the contents, whereas addData appends.
	 */
	void setData(List<A> data);

	public boolean hasData();

	public List<A> getData();
}
