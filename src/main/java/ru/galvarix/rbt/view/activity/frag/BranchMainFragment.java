/*
 * A menu screen with a title header and three buttons (settings, call list, skip) whose clicks it
 * forwards, by view id, to the hosting context. The host must implement OnButtonClickListener,
 * which onAttach checks. The reference is dropped in onDetach, so clicks that arrive while
 * detached are ignored.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;

public class BranchMainFragment extends Fragment {
    private OnButtonClickListener mListener;
    private HeaderPresenter headerPresenter = new HeaderPresenter();

    public BranchMainFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to any context that lacks the interface throws, so the fragment can only live
        // in a host that handles its buttons.
        if (context instanceof OnButtonClickListener) {
            mListener = (OnButtonClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_branch_main, container, false);
        // Binding wires all three buttons to OnClick; the header is then attached to the
        // R.id.header child rather than to the root view.
        ButterKnife.bind(this, view);

        // The first argument is false here, where BranchListFragment passes true with the same
        // title.
        HeaderData headerData =
                HeaderData.getTitleHeader(false, getString(R.string.fl_title),
                        HeaderPresenter.NO_BUTTON);

        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) view.findViewById(R.id.header));

        return view;
    }

    @OnClick({R.id.bm_settings, R.id.bm_call_list, R.id.bm_skip_button})
    public void OnClick(Button button) {
        if (mListener != null) {
            // The receiver tells the buttons apart by this id, for example R.id.bm_skip_button for
            // skip.
            mListener.onClick(button.getId());
        }
    }

    /**
     * Implemented by the hosting context; buttonId is the Android view id of the clicked button.
     */
    public interface OnButtonClickListener {
        void onClick(int buttonId);
    }
}
