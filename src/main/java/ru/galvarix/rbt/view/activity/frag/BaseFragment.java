/*
 * Asks the hosting activity for its component through HasComponent and checks the result against
 * the requested class.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.support.v4.app.Fragment;

import ru.galvarix.rbt.internal.di.HasComponent;

/**
 * Base of fragments that take their component from the hosting activity.
 */
public abstract class BaseFragment extends Fragment {

    @SuppressWarnings("unchecked")
    protected <C> C getComponent(Class<C> componentType) {
        // Throws ClassCastException if the activity does not implement HasComponent or if its
        // component is not of componentType.
        return componentType.cast(((HasComponent<C>) getActivity()).getComponent());
    }
}
