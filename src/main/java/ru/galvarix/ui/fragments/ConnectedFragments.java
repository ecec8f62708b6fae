/*
 * Keeps a two-way map between FragmentId keys and fragments and turns display requests into
 * Fragment events. When a fragment that implements FragmentIdObservable is registered, it gets an
 * observer that routes ids back into displayFragment, so fragments can ask for their siblings by
 * id. Each fragment looked up this way goes to the observer set through setFragmentObserver, which
 * StackManager's constructor installs.
 */
package ru.galvarix.ui.fragments;

import android.support.v4.app.Fragment;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collection;
import java.util.Map;

import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class ConnectedFragments
{
    private BiMap<FragmentId, Fragment> fragmentMap = HashBiMap.create();

    public void put(FragmentId fragmentId, Fragment fragment)
    {
        // HashBiMap throws IllegalArgumentException for a fragment already stored under another
        // id, while reusing an id replaces its old fragment.
        fragmentMap.put(fragmentId, fragment);
        if (fragment instanceof FragmentIdObservable)
        {
            ((FragmentIdObservable) fragment).setFragmentIdObserver(fragmentIdObserver);
        }
    }

    public void put(Map<ru.galvarix.ui.fragments.FragmentId, Fragment> map)
    {
        for (ru.galvarix.ui.fragments.FragmentId fragmentId : map.keySet())
        {
            put(fragmentId, map.get(fragmentId));
        }
    }

    public void displayFragment(FragmentId id)
    {
        // An unknown id gives null, which is still passed on; setFragmentObserver must have been
        // called before this runs.
        Fragment fragment = fragmentMap.get(id);
        fragmentObserver.onNext(fragment);
    }

    private Observer<FragmentId> fragmentIdObserver = new SimpleObserver<FragmentId>()
    {
        @Override
        public void onNext(FragmentId id)
        {
            displayFragment(id);
        }
    };

    public Fragment get(FragmentId id)
    {
        return fragmentMap.get(id);
    }

    public FragmentId getId(Fragment fragment)
    {
        return fragmentMap.inverse().get(fragment);
    }

    public void setFragmentObserver(Observer<Fragment> fragmentObserver)
    {
        this.fragmentObserver = fragmentObserver;
    }

    private Observer<Fragment> fragmentObserver;

    public Collection<Fragment> getFragments()
    {
        return fragmentMap.values();
    }
}
