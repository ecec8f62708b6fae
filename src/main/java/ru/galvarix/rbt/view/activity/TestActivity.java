/*
 * Builds a per-activity component from the application component, this activity's module and a new
 * RBTModule, then injects the three use case fields.
 */
package ru.galvarix.rbt.view.activity;

import android.os.Bundle;

import javax.inject.Inject;

import ru.galvarix.domain.interactor.GetFavoriteSongsList;
import ru.galvarix.domain.interactor.LoginAPN;
import ru.galvarix.domain.interactor.PlaySong;
import ru.galvarix.rbt.internal.di.components.DaggerRBTComponent;
import ru.galvarix.rbt.internal.di.modules.RBTModule;

/**
 * Developer screen: gets a few use cases from the activity graph to try them by hand.
 */
public class TestActivity extends BaseActivity {
    @Inject PlaySong playSong;
    @Inject GetFavoriteSongsList favoriteSongsList;
    @Inject LoginAPN loginAPN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which injects only the navigator; this second injection
        // fills the fields declared here. A new component is built on every onCreate, including
        // after the activity is recreated.
        DaggerRBTComponent.builder()
                .applicationComponent(getApplicationComponent())
                .activityModule(getActivityModule())
                .rBTModule(new RBTModule())
                .build()
                .inject(this);
    }
}
