/*
 * Screen for cancelling one service, chosen by the ServiceType the host sets. The title depends on
 * that type, and the cancel button runs UnSubscribeService with the type's code. On success it
 * first notifies every registered ServiceType observer with the cancelled type, then asks
 * navigation for the SERVICES screen. On error it forwards the Throwable to throwableObserver. The
 * host must call setUnsubscribeType, setFragmentIdObserver and setThrowableObserver before the
 * user clicks cancel.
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
import ru.galvarix.domain.interactor.UnSubscribeService;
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

public class RefuseServiceFragment extends Fragment implements StackFragment, ButtonIdObservable, ThrowableObservable {

    private Observer<FragmentId> fragmentIdObserver;
    private Observer<Throwable> throwableObserver;
    private View contentView;
    private HeaderPresenter headerPresenter = new HeaderPresenter();
    private Observer<ButtonId> buttonIdObserver;
    private ServiceType unsubscribtionType;
    /**
     * Listeners told which ServiceType was cancelled after each successful request.
     */
    private List<Observer<ServiceType>> serviceTypeObservers = new ArrayList<>();

    @Inject
    UnSubscribeService unSubscribeService;

    public RefuseServiceFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.services_refuse, container, false);
        String title;
        // setUnsubscribeType must have been called first, or this throws.
        if (unsubscribtionType == ServiceType.ZAMENI_GOODOK) {
            // Only ZAMENI_GOODOK gets the refuse_zg title; every other type falls through to
            // refuse_pg.
            title = getString(R.string.refuse_zg);
        } else {
            title = getString(R.string.refuse_pg);
        }

        HeaderData headerData = HeaderData.getTitleHeader(true, title, HeaderPresenter.NO_BUTTON);
        headerPresenter.setHeaderData(headerData);
        headerPresenter.setView((ViewGroup) contentView.findViewById(R.id.header));

        // Binding after inflation connects the services_cancel_button click to onUnsubscribeClick.
        ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
    }

    @Override
    public boolean addToBackStack() {
        return true;
    }

    @Override
    public void setFragmentIdObserver(Observer<FragmentId> idFragmentObserver) {
        this.fragmentIdObserver = idFragmentObserver;
    }

    @Override
    public void setThrowableObserver(Observer<Throwable> throwableObserver) {
        this.throwableObserver = throwableObserver;
    }

    /**
     * Read twice: in onCreateView to choose the title, and on each cancel click to get the code
     * sent to the service.
     */
    public void setUnsubscribeType(ServiceType serviceType) {
        unsubscribtionType = serviceType;
    }

    @Override
    public void setButtonIdObserver(Observer<ButtonId> buttonIdObserver) {
        headerPresenter.setButtonClickObserver(buttonIdObserver);
        this.buttonIdObserver = buttonIdObserver;
    }

    @OnClick(R.id.services_cancel_button)
    public void onUnsubscribeClick(Button btn) {
        // Each click starts a new request; getCode is called on the stored type, so
        // setUnsubscribeType must have run, or this throws NullPointerException.
        unSubscribeService.execute(getRefuseSubscriber(), unsubscribtionType.getCode());
    }

    public Subscriber<Success> getRefuseSubscriber() {
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }

            // Errors are shown as the services screen shows them.
            @Override
            public void onError(Throwable e) {
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(Success success) {
                // Observers hear about the cancellation before navigation switches to the services
                // screen, so their state is updated first.
                ObservableUtil.onNext(serviceTypeObservers, unsubscribtionType);
                fragmentIdObserver.onNext(ZgFragments.SERVICES);
            }
        };
    }


    /**
     * An ArrayList keeps duplicates, so adding the same observer twice stores it twice.
     */
    public void addServiceTypeObserver(Observer<ServiceType> serviceTypeObserver) {
        serviceTypeObservers.add(serviceTypeObserver);
    }
}
