/*
 * Fragment contract for StackFragmentStack: a back-stack flag plus an id-observer hook.
 */
package ru.galvarix.ui.fragments;

public interface StackFragment extends BackStackable, FragmentIdObservable
{

}
