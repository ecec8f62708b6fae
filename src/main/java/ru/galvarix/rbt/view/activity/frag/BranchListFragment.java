/*
 * Shows a list of branches, stores the one the user picks and moves on to the tabs screen, or
 * stores a default branch when the user skips. onCreate injects the Branches interactor and routes
 * the adapter's item taps into selectedBranch. onCreateView builds the list and header, binds the
 * views, and either shows content at once or starts loading. BranchesSubscriber receives the
 * loaded list, hides the loading view and hands the list to the adapter. The adapter lives as long
 * as the fragment, so a recreated view reuses items that were already loaded.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.Branch;
import ru.galvarix.domain.interactor.Branches;
import ru.galvarix.domain.interactor.DefaultSubscriber;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.internal.di.components.RBTComponent;
import ru.galvarix.rbt.navigator.Navigator;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.adapters.BranchesListAdapter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class BranchListFragment extends BaseFragment {

    /**
     * Set by the injection call in onCreate, which runs before loadBranchesList can be reached
     * from onCreateView.
     */
    @Inject
    Branches branches;

    @BindView(R.id.loading)
    View loading;
    @BindView(R.id.content)
    View content;


    /**
     * Created with the fragment rather than with its view, so its items survive view recreation;
     * onCreateView checks its item count to skip reloading.
     */
    private BranchesListAdapter adapter = new BranchesListAdapter();
    /**
     * Each item tap replaces the stored choice, and nothing here clears it, so the last tapped
     * branch stays selected.
     */
    private Observer<Branch> branchSelectionObserver = new SimpleObserver<Branch>() {
        @Override
        public void onNext(Branch b) {
            selectedBranch = b;
        }
    };
    private RecyclerView mRecycleView;
    private Branch selectedBranch;

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    /**
     * Only the back button is handled; any other button id from the header is ignored.
     */
    private Observer<ButtonId> onHeaderClick =
            new SimpleObserver<ButtonId>() {
                @Override
                public void onNext(ButtonId buttonId) {
                    if (buttonId == HeaderPresenter.BACK_BUTTON) {
                        getActivity().onBackPressed();
                    }
                }
            };

    public BranchListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the view is created, because loadBranchesList in onCreateView uses the
        // injected branches field.
        getComponent(RBTComponent.class).inject(this);
        adapter.setItemClickObserver(branchSelectionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_branch_list, container, false);

        // The list is looked up by hand rather than bound, so it can be set up before
        // ButterKnife.bind below.
        mRecycleView = (RecyclerView) v.findViewById(R.id.branches_rview);

        // Title header built from the fl_title string with no extra button; the same presenter
        // passes back-button clicks to onHeaderClick.
        HeaderData headerData =
                HeaderData.getTitleHeader(true, getString(R.string.fl_title),
                        HeaderPresenter.NO_BUTTON);

        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) v);
        headerPresenter.setButtonClickObserver(onHeaderClick);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecycleView.setLayoutManager(mLayoutManager);
        mRecycleView.setAdapter(adapter);

        // Binding must come before the check below, because loading and content are bound fields
        // and are still null until this call; it also attaches the save and skip click handlers.
        ButterKnife.bind(this, v);

        // Branches already loaded: show them right away instead of reloading
        if (adapter.getItemCount() > 0) {
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        } else {
            this.loadBranchesList();
        }

        return v;
    }

    @OnClick(R.id.save_branch_button)
    public void saveSubmit(Button button) {
        // Does nothing until a branch is tapped, because selectedBranch is still null.
        if (selectedBranch == null) {
            return;
        }
        // Saves the chosen branch's code, then opens the tabs screen with false, where skip passes
        // true.
        PreferenceProvider.setBranch(getActivity(), selectedBranch.getCode());
        Navigator.navigateToTabsActivity(getActivity(), false);
    }

    @OnClick(R.id.skip_button)
    public void skip(Button button) {
        // Stores the default branch instead of a chosen code and opens the tabs screen with true,
        // the opposite flag from saveSubmit.
        PreferenceProvider.setDefaultBranch(getActivity());
        Navigator.navigateToTabsActivity(getActivity(), true);
    }

    public void loadBranchesList() {
        // Results are delivered to a new BranchesSubscriber, which updates the views.
        branches.execute(new BranchesSubscriber());
    }

    /**
     * Completion is ignored. On failure the loading view gives way to the (empty) list and its
     * buttons, and the no-connection message is shown; the list is asked for again when the
     * screen is opened next.
     */
    private final class BranchesSubscriber extends DefaultSubscriber<List<Branch>> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            Toast.makeText(loading.getContext(), R.string.melody_no_connection, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(List<Branch> branchList) {
            // Same view swap as onError, then the adapter takes the list; an empty list leaves the
            // content shown with no rows, and save does nothing until a row is tapped.
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            adapter.setBranchList(branchList);
        }
    }

}
