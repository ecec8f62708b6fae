/*
 * Shows a subscribe screen for one service type and subscribes the user when its button is
 * pressed. The type is set with setSubscribtionType before the view is made. It picks the title
 * and supplies the code sent to SubscribeService. On success every added ServiceType observer gets
 * the type and the SERVICES screen is requested, and on failure the error goes to the throwable
 * observer. Both observers are handed in by setters and must be set before a reply arrives.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.ObservableUtil;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.SubscribeService;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.ZgFragments;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.ButtonIdObservable;
import ru.galvarix.ui.fragments.FragmentId;
import ru.galvarix.ui.fragments.StackFragment;
import ru.galvarix.ui.fragments.ThrowableObservable;

import rx.Observer;
import rx.Subscriber;

public class SubscribeServiceFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable {
    /**
     * Injected from outside. execute is called on it for each click.
     */
    @Inject SubscribeService subscribeService;

    private  View contentView;

    /**
     * Also read at click time, when its code is sent, so it must be non-null by then.
     */
    private ServiceType subscribtionType;
    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> throwableObserver;
    private HeaderPresenter headerPresenter = new HeaderPresenter();

    /**
     * Receive the subscribed type after a successful subscription.
     */
    private List<Observer<ServiceType>> serviceTypeObservers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.services_register, container, false);
        String title;
        // subscribtionType must be set before the view is created, or this throws
        // NullPointerException.
        if(subscribtionType == ServiceType.ZAMENI_GOODOK){
            title = getString(R.string.subscribe_zg);
        }else {
            // Every type other than ZAMENI_GOODOK, including null, gets this title.
            title = getString(R.string.subscribe_pg);
        }

        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));
        // Binding after inflation wires the R.id.subscribe click to onSubscribeClick.
        ButterKnife.bind(this, contentView);

        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }


    @Override
    public void setFragmentIdObserver(Observer<FragmentId> observer) {
        fragmentIdObserver = observer;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    public void setSubscribtionType(ServiceType subscribtionType) {
        this.subscribtionType = subscribtionType;
    }

    /**
     * The observer is not stored. Only the header presenter uses it.
     */
    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
    }

    /**
     * Each click starts a new request with a fresh subscriber, so repeated clicks start more
     * requests.
     */
    @OnClick(R.id.subscribe) public void onSubscribeClick(Button button) {
        subscribeService.execute(getRegisterSubscriber(), subscribtionType.getCode());
    }

    /**
     * Builds a fresh subscriber per request. Completion does nothing, and only onNext and onError
     * act.
     */
    public Subscriber<Success> getRegisterSubscriber() {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {}

            // Errors are shown as the services screen shows them.
            @Override
            public void onError(Throwable e) {
                // Needs setThrowableObserver to have been called.
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(Success statusSuccess) {
                // Observers learn the subscribed type before the SERVICES screen is requested.
                ObservableUtil.onNext(serviceTypeObservers, subscribtionType);
                fragmentIdObserver.onNext(ZgFragments.SERVICES);
            }
        };
    }


    /**
     * Duplicates are kept.
     */
    public void addServiceTypeObserver(Observer<ServiceType> observer) {
        serviceTypeObservers.add(observer);
    }

}
