/*
 * Shows an error screen with a title header, a text describing a stored Throwable, and a continue
 * button. setThrowable must be called before the view is created, and setButtonIdObserver before
 * any click, since both the continue button and the header report to that observer. Continue sends
 * BACK_BUTTON, so it acts like the header's back button. addToBackStack answers false for this
 * screen.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.galvarix.data.exception.NetworkConnectionException;
import ru.galvarix.data.net.IgapiException;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;

import rx.Observer;

public class ErrorFragment extends Fragment implements StackFragment, ButtonIdObservable {
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Throwable throwable;

    private HeaderPresenter headerPresenter = new HeaderPresenter();

    public ErrorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error, container, false);

        View button = rootView.findViewById(R.id.action_continue);
        // The observer is read at click time, not here, so setButtonIdObserver may come after view
        // creation as long as it comes before the first tap.
        button.setOnClickListener(v -> buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON));

        String title = getString(R.string.error_occured);
        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) rootView.findViewById(R.id.header));

        TextView description = (TextView) rootView.findViewById(R.id.description);

        // Without a throwable, the description keeps whatever text the layout gives it.
        if (throwable != null) {
            String errorText = null;

            // Server errors show their own message, connection failures a fixed no-connection
            // string, and anything else its own message, which may be null.
            if (throwable instanceof IgapiException) {

                IgapiException e = (IgapiException)throwable;

                errorText = e.getMessage();

            } else if(throwable instanceof NetworkConnectionException) {

                errorText = getString(R.string.melody_no_connection);

            } else {

                errorText = throwable.getMessage();

            }
            // For a NetworkConnectionException this is melody_no_connection, the same text
            // BranchListFragment shows in a toast on a failed load.
            description.setText(errorText);
        }

        return rootView;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonObserver) {
        this.buttonIdObserver = buttonObserver;
        // One observer serves both the header buttons and the continue button.
        headerPresenter.setButtonClickObserver(buttonObserver);
    }

    @Override
    public boolean addToBackStack() {
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }
}
