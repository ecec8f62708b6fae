/*
 * Offers to buy a melody either for money or for bonuses. The money button emits BUY_FOR_MONEY and
 * then sends ZgFragments.EULA to the fragment observer, so both observers must be set before a
 * click. The bonuses button emits only BUY_FOR_BONUSES. The money button's label is formatted from
 * the MelodyData rouble price, so setMelodyData must be called before onCreateView. The class does
 * not implement ButtonIdObservable, so its button observer comes through setButtonObserver.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public class WalletInfoFragment extends Fragment implements StackFragment {
    public static final ButtonId BUY_FOR_MONEY = new ButtonId("Buy for money");
    public static final ButtonId BUY_FOR_BONUSES = new ButtonId("Buy for bonuses");

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private MelodyData melodyData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.melody_wallet, container, false);

        Button buyForMoney = (Button) contentView.findViewById(R.id.action_buy_money);
        // The button id is emitted first and the EULA screen is requested second, so button
        // handlers run before the fragment change is requested.
        buyForMoney.setOnClickListener(view -> {
            buttonIdObserver.onNext(BUY_FOR_MONEY);
            fragmentIdObserver.onNext(ZgFragments.EULA);
        });

        Button buyForBonuses = (Button) contentView.findViewById(R.id.action_buy_bonuses);
        buyForBonuses.setOnClickListener(view -> {
            buttonIdObserver.onNext(BUY_FOR_BONUSES);
        });
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        String buyForMoneyText = getString(R.string.buy_melody_for_money);
        // buy_melody_for_money is used as a format pattern with the rouble price as its only
        // argument. A missing MelodyData makes this line fail while the view is being created.
        buyForMoney.setText(String.format(buyForMoneyText, melodyData.getPriceInRoubles()));
        return contentView;
    }

    /**
     * Hands the same observer to the header presenter, so header clicks and the two buy buttons
     * report to one observer.
     */
    public void setButtonObserver(Observer<ButtonId> buttonIdObserver) {
        this.buttonIdObserver = buttonIdObserver;
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public void setHeaderData(HeaderData headerData) {
        headerPresenter.setHeaderData(headerData);
    }

    public void setMelodyData(MelodyData melodyData) {
        this.melodyData = melodyData;
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> fragmentIdObserver) {
        this.fragmentIdObserver = fragmentIdObserver;
    }
}
