/*
 * Drives navigation across several StackFragmentStacks keyed by A and shows the current stack's
 * top fragment in R.id.container_frame through FragmentUtil. Fragment requests from
 * ConnectedFragments arrive through the observer registered in the constructor: StackFragments
 * join the current stack, and other fragments are shown outside it. Stacks must be added with
 * putStack and one selected with displayStack before back or fragment events arrive, because those
 * use currentStack. Observers set here learn of stack switches and of each fragment displayed.
 */
package ru.galvarix.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class StackManager<A>
{
    private Map<A, StackFragmentStack> stacks = new HashMap<A, StackFragmentStack>();

    private AppCompatActivity activity;

    private final static int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two presses.

    /**
     * Time of the last back press that showed the exit toast; it starts at zero, so the first
     * press on a lone root only warns.
     */
    private long mBackPressed;

    public static final boolean DIFFERENT_STACK = true;

    public static final boolean SAME_STACK = false;

    public void onBackPressed()
    {
        if (currentStack != null)
        {
            Fragment currentFragment = currentStack.getCurrentFragment();

            if (currentFragment instanceof BackButtonManager)
            {
                BackButtonManager backButtonManager = (BackButtonManager) currentFragment;
                // A BackButtonManager that returns false has consumed the press, so nothing is
                // hidden or popped.
                if (!backButtonManager.propagateBackButtonPressed())
                {
                    return;
                }
            }

            currentFragment.setUserVisibleHint(false);
            if (currentStack.singleFragment())
            {
                // Exits only on a second press within TIME_INTERVAL: after a toast at 10000 ms, a
                // press at 11500 finishes the activity and a press at 12500 warns again.
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
                {
                    activity.finish();
                }
                else
                {
                    Toast.makeText(activity, R.string.back_button_exit, Toast.LENGTH_SHORT)
                            .show();
                    mBackPressed = System.currentTimeMillis();
                }
            }
            else
            {
                currentStack.onBackPressed();
                displayFragment(currentStack, SAME_STACK);
            }
        }
    }

    public void navigateBack(int steps)
    {
        // Unlike onBackPressed, a lone root finishes the activity at once, with no toast and no
        // BackButtonManager check.
        currentStack.getCurrentFragment().setUserVisibleHint(false);
        if (currentStack.singleFragment())
        {
            activity.finish();
        }
        else
        {
            currentStack.navigateBack(steps);
            displayFragment(currentStack, SAME_STACK);
        }
    }

    public StackManager(AppCompatActivity activity, ConnectedFragments fragments)
    {
        this.activity = activity;
        fragments.setFragmentObserver(fragmentObserver);
    }

    private Observer<Fragment> fragmentObserver = new SimpleObserver<Fragment>()
    {
        @Override
        public void onNext(Fragment fragment)
        {
            if (fragment instanceof StackFragment)
            {
                // Requesting a fragment already in the stack unwinds the stack to it instead of
                // adding a duplicate.
                currentStack.addFragment((StackFragment) fragment);
                displayFragment(currentStack, SAME_STACK);
            }
            else if (fragment != null)
            {
                // Fragments outside the stack model bypass currentStack and visitedFragments, and
                // a null from an unknown id is ignored.
                FragmentUtil.displayFragment(fragment, R.id.container_frame, activity.getSupportFragmentManager(), false);
                if (fragmentDisplayedObserver != null)
                {
                    fragmentDisplayedObserver.onNext(fragment);
                }
            }
        }
    };

    private A currentStackKey;

    private StackFragmentStack currentStack;

    public void displayStack(A key)
    {
        visitedFragments.clear();

        currentStackKey = key;
        currentStack = stacks.get(key);
        // Switching stacks always resets the target stack to its root, dropping its history.
        currentStack.clear();
        stackChangeObserver.onNext(key);
        displayFragment(currentStack, DIFFERENT_STACK);
    }

    private Observer<A> stackChangeObserver;

    public void setStackChangeObserver(Observer<A> stackChangeObserver)
    {
        this.stackChangeObserver = stackChangeObserver;
    }

    public A getCurrentStackKey()
    {
        return currentStackKey;
    }

    public void putStack(A key, StackFragmentStack stackFragmentStack)
    {
        stacks.put(key, stackFragmentStack);
    }

    private void displayFragment(StackFragmentStack stack, boolean differentStack)
    {

        boolean animated = false;

        Fragment fragment = stack.getCurrentFragment();

        FragmentUtil.displayFragment(fragment, R.id.container_frame, activity.getSupportFragmentManager(), animated);
        // The cast holds because stacks only contain StackFragments.
        visitedFragments.add((StackFragment) fragment);
        if (fragmentDisplayedObserver != null)
        {
            fragmentDisplayedObserver.onNext(fragment);
        }
    }

    public void setFragmentDisplayedObserver(Observer<Fragment> fragmentDisplayedObserver)
    {
        this.fragmentDisplayedObserver = fragmentDisplayedObserver;
    }

    private Observer<Fragment> fragmentDisplayedObserver;

    private Set<StackFragment> visitedFragments = new HashSet<StackFragment>();

    public void reset()
    {
        // Resets every stack to its root without displaying anything.
        for (StackFragmentStack stack : stacks.values())
        {
            stack.clear();
        }
    }

    public Map<A, StackFragmentStack> getStacks()
    {
        // Returns the live map, so changes made by callers affect this manager.
        return stacks;
    }
}
