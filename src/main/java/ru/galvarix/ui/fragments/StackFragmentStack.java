/*
 * Keeps the navigation history of one stack of StackFragments, whose bottom entry is the root and
 * is never popped by back navigation. Back moves skip entries whose addToBackStack is false.
 * addFragment either pushes a fragment or unwinds to an entry already present, and purge cuts the
 * history from the first listed fragment upward. equals and hashCode depend only on the root.
 */
package ru.galvarix.ui.fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class StackFragmentStack
{
    private Stack<StackFragment> fragments = new Stack<StackFragment>();

    private StackFragment rootFragment;

    public void setRootFragment(StackFragment rootFragment)
    {
        this.rootFragment = rootFragment;
        fragments.push(rootFragment);
    }

    Fragment getCurrentFragment()
    {
        return (Fragment) fragments.peek();
    }

    public void onBackPressed()
    {
        if (fragments.size() > 1)
        {
            fragments.pop();
            // Keeps popping entries that opted out of the back stack, so the top ends up as one
            // that asked to be kept, or as the root.
            while (fragments.size() > 1 && !fragments.peek().addToBackStack())
            {
                fragments.pop();
            }
        }
    }

    /**
     * Counts only popped back-stackable entries: with [R, A, B(no), C] and steps 2 it pops C, B
     * and A, leaving R; a negative count runs all the way down to the root.
     */
    public void navigateBack(int steps)
    {
        if (fragments.size() > 1 && steps != 0)
        {
            while (fragments.size() > 1 && steps != 0)
            {
                if (fragments.peek().addToBackStack())
                {
                    steps--;
                }
                fragments.pop();
            }
        }
    }

    void addFragment(StackFragment fragment)
    {
        if (fragments.contains(fragment))
        {
            while (fragments.peek() != fragment)
            {
                fragments.pop();
            }
        }
        else
        {
            fragments.add(fragment);
        }
    }

    void purge(Collection<StackFragment> fs)
    {
        if (fs.size() > 0 && fragments.size() > 1)
        {
            Iterator<StackFragment> iterator = fragments.iterator();
            List<StackFragment> toRemove = new ArrayList<StackFragment>();
            // Skips the bottom entry so the root is never purged; [R, A, B, C] with {B} leaves [R,
            // A].
            iterator.next();
            boolean purge = false;

            while (iterator.hasNext())
            {
                StackFragment fragment = iterator.next();
                if (purge || fs.contains(fragment))
                {
                    toRemove.add(fragment);
                    if (!purge)
                    {
                        purge = true;
                    }
                }
            }
            fragments.removeAll(toRemove);
        }
    }

    public void clear()
    {
        fragments.clear();
        fragments.push(rootFragment);
    }

    @Override
    public int hashCode()
    {
        return rootFragment.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StackFragmentStack && ((StackFragmentStack) obj).rootFragment.equals(rootFragment);
    }

    boolean singleFragment()
    {
        return fragments.size() == 1;
    }
}
