/*
 * Runs the first-launch screen: onCreate shows BranchMainFragment in the container frame and
 * builds the Dagger component that getComponent hands out, and the fragment's button clicks arrive
 * in onClick. Those clicks open the roaming settings, swap in BranchListFragment, or store a
 * default branch and move on to the tabs screen with the branch check skipped.
 */
package ru.galvarix.rbt.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.internal.di.HasComponent;
import ru.galvarix.rbt.internal.di.components.DaggerRBTComponent;
import ru.galvarix.rbt.internal.di.components.RBTComponent;
import ru.galvarix.rbt.internal.di.modules.RBTModule;
import ru.galvarix.rbt.navigator.Navigator;
import ru.galvarix.rbt.view.activity.frag.BranchListFragment;
import ru.galvarix.rbt.view.activity.frag.BranchMainFragment;

public class FirstLaunchActivity extends BaseActivity implements HasComponent<RBTComponent>,
        BranchMainFragment.OnButtonClickListener {

    /**
     * Null until initializeInjector runs at the end of onCreate.
     */
    private RBTComponent RBTComponent;
    private BranchMainFragment mBranchMain = new BranchMainFragment();
    private BranchListFragment mBranchList = new BranchListFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so when a branch is already stored the setup below
        // still runs before the activity goes away.
        if (PreferenceProvider.isBranchSelected(this)) {
            finish();
        }

        setContentView(R.layout.activity_main);
        displayFragment(mBranchMain, R.id.container_frame, getSupportFragmentManager());
        initializeInjector();
    }

    private void initializeInjector() {
        this.RBTComponent = DaggerRBTComponent.builder()
                .applicationComponent(getApplicationComponent())
                .activityModule(getActivityModule())
                .rBTModule(new RBTModule()).build();
    }

    private void displayFragment(Fragment fragment, int view, FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(view, fragment);
        // Each displayed fragment is put on the back stack, so Back pops them in turn, e.g. from
        // the branch list to the main fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Runs the commit at once so the fragment is attached before its visibility hint is set.
        fragmentManager.executePendingTransactions();
        fragment.setUserVisibleHint(true);
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.bm_settings:
                Navigator.navigateToNetworkSettings(this);
                break;
            case R.id.bm_call_list:
                displayFragment(mBranchList, R.id.container_frame, getSupportFragmentManager());
                break;
            // Stores a default branch before navigating, and true tells TabsActivity not to send
            // the user back to this screen.
            case R.id.bm_skip_button:
                PreferenceProvider.setDefaultBranch(getApplicationContext());
                Navigator.navigateToTabsActivity(this, true);
                break;
        }
    }

    @Override
    public RBTComponent getComponent() {
        return RBTComponent;
    }
}
