/*
 * Shows the gift confirmation screen. The continue button emits GIFT_COMPLETED to the observer
 * given to setButtonIdObserver, and the header presenter also receives that observer for its own
 * button clicks. setHeaderData passes header content to the presenter, which gets its container,
 * the layout's header view, in onCreateView. Unlike the content-added and phone selection screens,
 * it reports true from addToBackStack.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

/**
 * Reports whether this screen goes on the back stack (false here).
 */
public class ToneGiftedFragment extends Fragment implements StackFragment, ButtonIdObservable {
    public static final ButtonId GIFT_COMPLETED = new ButtonId("Gift completed");

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.melody_gift, container, false);

        View button = contentView.findViewById(R.id.action_continue);
        // The observer is read when the click happens, so it must be set before the first click,
        // though it may be set after onCreateView.
        button.setOnClickListener(view -> buttonIdObserver.onNext(GIFT_COMPLETED));
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        return contentView;
    }

    /**
     * Passes the header content straight to the presenter. Calling it before or after onCreateView
     * supplies the data to the same presenter.
     */
    public void setHeaderData(HeaderData headerData) {
        headerPresenter.setHeaderData(headerData);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }
}
