/*
 * Static helpers that place a fragment into a container with the support FragmentManager and reuse
 * the back stack when the fragment was shown before. Each new display names its back-stack entry
 * after the fragment it replaces. That lets inBackStack recognise an earlier fragment by its
 * toString, and lets displayBackStackFragment pop back to it. getSingleFragmentHub wraps one
 * fragment as a SongsFragmentHub whose root is that fragment.
 */
package ru.galvarix.ui.fragments;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;

import ru.galvarix.rbt.view.activity.frag.MelodyFragment;
import ru.galvarix.rbt.view.activity.frag.SongsFragmentHub;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public class FragmentUtil
{
    public static SongsFragmentHub getSingleFragmentHub(final Fragment fragment)
    {
        return new SongsFragmentHub<String>("")
        {

            @Override
            public void setSongObserver(Observer<Pair<MelodyData, ButtonId>> songObserver)
            {
                // Melody clicks are wired only when the wrapped fragment is a MelodyFragment;
                // other fragments ignore the observer.
                if (fragment instanceof MelodyFragment)
                {
                    ((MelodyFragment) fragment).setMelodyClickObserver(songObserver);
                }
            }

            @Override
            public Fragment getRootFragment()
            {
                return fragment;
            }
        };
    }

    public static void displayFragment(@NonNull Fragment fragment, @IdRes int containerFrame, @NonNull FragmentManager manager, boolean animated)
    {
        if (inBackStack(fragment, manager))
        {
            displayBackStackFragment(fragment, manager);
        }
        else
        {
            displayNewFragment(fragment, containerFrame, manager, animated);
        }
    }

    public static void displayBackStackFragment(Fragment fragment, FragmentManager manager)
    {
        if (manager.getBackStackEntryCount() > 1)
        {
            // Popping inclusively up to the entry named after this fragment undoes the transaction
            // that replaced it. After showing A, B and C the entries are "", "A", "B", so popping
            // "A" removes the last two and shows A again; with one entry or fewer nothing happens.
            manager.popBackStack(fragment.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragment.setUserVisibleHint(true);
        }
    }

    public static boolean inBackStack(Fragment fragment, FragmentManager manager)
    {
        int count = manager.getBackStackEntryCount();
        String name = fragment.toString();
        boolean result = false;
        for (int i = 0; i < count; i++)
        {
            if (manager.getBackStackEntryAt(i).getName().equals(name))
            {
                result = true;
                break;
            }
        }
        return result;
    }


    public static void displayNewFragment(@NonNull Fragment fragment, @IdRes int containerFrame, @NonNull FragmentManager fragmentManager, boolean animated)
    {
        Fragment current = fragmentManager.findFragmentById(containerFrame);
        if (current != null)
        {
            current.setUserVisibleHint(false);
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animated)
        {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        fragmentTransaction.replace(containerFrame, fragment);
        // The entry is named after the replaced fragment, or is empty when the container held
        // nothing, and this name is what inBackStack matches.
        fragmentTransaction.addToBackStack(current == null ? "" : current.toString());
        fragmentTransaction.commitAllowingStateLoss();
        // Runs the commit at once, so the new fragment is attached before it is marked visible.
        fragmentManager.executePendingTransactions();
        fragment.setUserVisibleHint(true);
    }

}
