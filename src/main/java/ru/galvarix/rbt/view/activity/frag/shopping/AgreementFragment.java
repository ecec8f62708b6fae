/*
 * Displays licence text read from an asset file under a titled header, with an accept button. Its
 * behaviour depends on whether a Purchaseable was pushed into purchaseableObserver. Without one,
 * the button shows the OK label, and pressing it emits null to the agreement observer and then
 * BACK_BUTTON to the button observer. With one, pressing it disables the button and asks the
 * fragment observer to open the services screen. The host supplies all observers through setters,
 * and setButtonIdObserver also routes header clicks to the same observer.
 */
package ru.galvarix.rbt.view.activity.frag.shopping;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;

public class AgreementFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable {

    public static final ButtonId ACCEPT_BUTTON = new ButtonId("Accept button");

    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Button continuteButton;
    private Observer<ButtonId> buttonIdObserver;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Void> agreementObserver;
    private Observer<Throwable> throwableObserver;
    private Purchaseable purchaseable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.melody_agreement, container, false);

        continuteButton = (Button) contentView.findViewById(R.id.action_accept);
        // purchaseable is read at click time, and both branches call observers that only the
        // setters assign, so those setters must run before the user taps.
        continuteButton.setOnClickListener(view -> {

            if (purchaseable == null) {
                agreementObserver.onNext(null);
                buttonIdObserver.onNext(HeaderPresenter.BACK_BUTTON);
            } else {
                // Disabling the button stops a repeated tap from emitting SERVICES again.
                continuteButton.setEnabled(false);
                fragmentIdObserver.onNext(ZgFragments.SERVICES);
            }

        });

        final String melodyAgreementString = getString(R.string.melody_agreement);

        final HeaderData headerData = HeaderData.getTitleHeader(true, melodyAgreementString, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        TextView eula = (TextView) contentView.findViewById(R.id.eula_text);

        // A failure to read the asset is only printed, and the text view keeps whatever text the
        // layout gave it.
        try {
            String EULAText = readFromAssets(getActivity(), "EULA.txt");
            eula.setText(EULAText);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This check runs once, at view creation. A Purchaseable delivered later changes what a
        // click does but not this label.
        if (purchaseable == null) {
            String melodyEulaOkString = getString(R.string.melody_eula_ok);
            continuteButton.setText(melodyEulaOkString);
        }

        return contentView;
    }

    /**
     * Reads the whole asset and appends "\n" after every line, including the last, so a file
     * holding "a" and "b" on two lines returns "a\nb\n". No charset is passed to
     * InputStreamReader, so the platform default is used.
     */
    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

        // read line by line until end of file
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            sb.append(mLine);
            sb.append("\n");
            mLine = reader.readLine();
        }

        reader.close();
        return sb.toString();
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
        // Header clicks and the accept-without-purchase path both reach this one observer.
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    public Observer<Purchaseable> getPurchaseableObserver() {
        return purchaseableObserver;
    }

    /**
     * Initialised with the fragment, so the host can push a Purchaseable through
     * getPurchaseableObserver before onCreateView runs.
     */
    private Observer<Purchaseable> purchaseableObserver = new SimpleObserver<Purchaseable>(){
        @Override
        public void onNext(Purchaseable purchaseable) {
            AgreementFragment.this.purchaseable = purchaseable;
        }
    };

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public void setLicenseAgreementObserver(Observer<Void> agreementObserver) {
        this.agreementObserver = agreementObserver;
    }
}
