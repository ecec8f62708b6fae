/*
 * Shows the confirmation screen after an item has been added. An item sent to the observer from
 * getPurchaseableObserver is stored and turned into the header title. onCreateView later reads the
 * same stored item to choose the success text, so an item must arrive before the view is created.
 * The continue button emits HeaderPresenter.BACK_BUTTON to the observer given to
 * setButtonIdObserver, and that observer must be set before the first click.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Song;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.BackStackable;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class ContentAddedFragment extends Fragment implements StackFragment, ButtonIdObservable, BackStackable {
    public static final ButtonId CONTINUE_BUTTON = new ButtonId("Continue button");

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Purchaseable purchaseable;
    /**
     * Any item that is not a CatalogueData is cast to Song. A song's header title is its artist
     * and name joined by one space, so artist "A" and name "B" give "A B".
     */
    private Observer<Purchaseable> purchaseableObserver = new SimpleObserver<Purchaseable>() {
        @Override
        public void onNext(Purchaseable purchaseable) {
            ContentAddedFragment.this.purchaseable = purchaseable;
            String title;
            if (ContentAddedFragment.this.purchaseable instanceof CatalogueData) {
                title = ((CatalogueData)ContentAddedFragment.this.purchaseable).getName();
            } else {
                Song song = (Song) ContentAddedFragment.this.purchaseable;
                title = song.getArtist() + " " + song.getName();
            }

            HeaderData headerData = HeaderData.getTitleHeader(false, title, HeaderPresenter.NO_BUTTON);
            headerPresenter.setHeaderData(headerData);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.melody_success, container, false);

        View button = contentView.findViewById(R.id.action_continue);
        // The observer is read only when the click happens, so it may be set after onCreateView,
        // as long as that is before the click.
        button.setOnClickListener(view -> buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON));
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        TextView title = (TextView) contentView.findViewById(R.id.success_title);
        // A Song gives melody_added. Any other item is cast to CatalogueData and gives
        // musicbox_added when isMusicBox is true, otherwise catalogue_added. purchaseable must
        // therefore already hold an item here.
        String titleText = getString(purchaseable instanceof Song
                ? R.string.melody_added
                : ((CatalogueData) purchaseable).isMusicBox()
                ? R.string.musicbox_added
                : R.string.catalogue_added);
        title.setText(titleText);

        return contentView;
    }

    @Override
    public boolean addToBackStack() {
        return false;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        // The same observer also receives header button clicks through the presenter, so header
        // clicks and the continue click go to one observer.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public Observer<Purchaseable> getPurchaseableObserver() {
        return purchaseableObserver;
    }
}
