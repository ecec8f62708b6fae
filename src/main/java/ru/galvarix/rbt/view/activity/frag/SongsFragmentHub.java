/*
 * Abstract fragment hub keyed by an id of type A, whose subclasses must accept an observer for
 * song clicks as melody/button pairs.
 */
package ru.galvarix.rbt.view.activity.frag;

import android.support.v4.util.Pair;

import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.FragmentHub;
import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public abstract class SongsFragmentHub<A> extends FragmentHub<A> {
    public SongsFragmentHub(A id) {
        super(id);
    }

    public abstract void setSongObserver(Observer<Pair<MelodyData, ButtonId>> songObserver);
}
