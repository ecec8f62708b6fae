/*
 * Tracks a history of fragments for one hub named by id, and restores the root from
 * getRootFragment whenever the history runs empty. Subclasses supply the root and may supply a
 * ButtonId-to-fragment table. Displaying a fragment records it only when it asks to be
 * back-stacked, then reports the hub id to the observer set through setFragmentChangeObserver.
 * equals and hashCode use only the id.
 */
package ru.galvarix.ui.fragments;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.galvarix.ui.button.ButtonId;

import rx.Observer;

public abstract class FragmentHub<A>
{
    private Stack<Fragment> fragments = new Stack<Fragment>();

    private A id;

    public FragmentHub(A id)
    {
        this.id = id;
    }

    public abstract Fragment getRootFragment();

    public Fragment getCurrentFragment()
    {
        ensureNotEmpty();
        return fragments.peek();
    }

    private Map<ButtonId, Fragment> fragmentOrder;

    protected void displayFragment(ButtonId id)
    {
        // The table is built once, on first use; the default is empty, so button ids do nothing
        // unless a subclass overrides getFragmentOrder.
        if (fragmentOrder == null)
        {
            fragmentOrder = getFragmentOrder();
        }

        if (fragmentOrder.containsKey(id))
        {
            Fragment fragment = fragmentOrder.get(id);
            displayFragment(fragment);
        }
    }

    protected void displayFragment(Fragment fragment)
    {
        ensureNotEmpty();
        if (fragment instanceof BackStackable && ((BackStackable) fragment).addToBackStack())
        {
            fragments.push(fragment);
        }

        fragmentHubObserver.onNext(id);
    }

    public void onBackPressed()
    {
        ensureNotEmpty();
        // Popping the last entry leaves the stack empty, and the next access pushes the root
        // again.
        fragments.pop();
    }

    protected void clear()
    {
        fragments.clear();
        fragments.push(getRootFragment());
    }

    private void ensureNotEmpty()
    {
        if (fragments.empty())
        {
            fragments.push(getRootFragment());
        }
    }

    public void setFragmentChangeObserver(Observer<A> fragmentHubObserver)
    {
        this.fragmentHubObserver = fragmentHubObserver;
    }

    private Observer<A> fragmentHubObserver;

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FragmentHub<?> && ((FragmentHub<?>) o).id.equals(id);
    }

    public Map<ButtonId, Fragment> getFragmentOrder()
    {
        return new HashMap<ButtonId, Fragment>();
    }
}
