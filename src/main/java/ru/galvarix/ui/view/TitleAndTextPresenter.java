/*
 * Binds fixed title and text strings and a click listener to a row layout when setView is called.
 * The TextViews are found by a depth-first walk, so the layout decides which one is first and
 * which second. getView and setEnabled use the stored row, so setView must be called before them.
 */
package ru.galvarix.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.rbt.view.activity.presenter.Presenter;

/**
 * A clickable row with a title and a text under it: the first two TextViews inside the row get the
 * title and the text.
 */
public class TitleAndTextPresenter implements Presenter<ViewGroup> {
    private final String title;
    private final String text;
    private final View.OnClickListener clickListener;
    private ViewGroup view;

    public TitleAndTextPresenter(String title, String text, View.OnClickListener clickListener) {
        this.title = title;
        this.text = text;
        this.clickListener = clickListener;
    }

    @Override
    public void setView(ViewGroup view) {
        this.view = view;
        // A row with fewer than two TextViews makes get(1) throw IndexOutOfBoundsException; any
        // further TextViews keep their own text.
        List<TextView> textViews = new ArrayList<>();
        findTextViews(view, textViews);
        textViews.get(0).setText(title);
        textViews.get(1).setText(text);
        view.setOnClickListener(clickListener);
    }

    private static void findTextViews(ViewGroup group, List<TextView> result) {
        // Children are visited in order and a nested group is searched before its later siblings,
        // so a TextView inside an earlier group comes first.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                result.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                findTextViews((ViewGroup) child, result);
            }
        }
    }

    public View getView() {
        return view;
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
    }
}
