/*
 * Shows the status of two services, "zg" and "pg", and switches them between on and paused through
 * two injected use cases. Results come back through Rx Subscribers and are passed to the
 * ServicesView given by setView, which must be set before any other call. Turning on a service
 * that is "OFF" is not done here; the presenter sends a subscribe button id to the view's observer
 * instead.
 */
package ru.galvarix.rbt.view.activity.presenter;

import javax.inject.Inject;
import javax.inject.Named;

import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.interactor.ZGUseCaseParametric;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.domain.repository.RBTRepository;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesFragment;
import ru.galvarix.rbt.view.activity.frag.cabinet.ServicesView;
import ru.galvarix.ui.button.ButtonId;

import rx.Subscriber;

public class ServicesPresenter {
    public final static String TYPE_ZG = "zg";
    public final static String TYPE_PG = "pg";

    ZGUseCaseParametric<String, String, RBTRepository> getServiceStatus;
    ZGUseCaseParametric2<Success, ServiceType, String> pauseResumeService;

    ServicesView servicesView;

    @Inject
    public ServicesPresenter(
            @Named("Service status") ZGUseCaseParametric<String, String, RBTRepository> getServiceStatus,
            @Named("Pause resume service")ZGUseCaseParametric2<Success, ServiceType,String> pauseResumeService) {


        this.pauseResumeService = pauseResumeService;
        this.getServiceStatus = getServiceStatus;
    }

    public void setView(ServicesView servicesView){
        this.servicesView=servicesView;
    }

    /**
     * The loading state is shown once, then two independent status requests start. Each reply
     * calls onLoadedData with its own type, so the view can wait for both.
     */
    public void updateStatus(){
        servicesView.onLoadingData();
        getServiceStatus.execute(getStatusSubscriber(TYPE_ZG),TYPE_ZG);
        getServiceStatus.execute(getStatusSubscriber(TYPE_PG),TYPE_PG);
    }

    public void cancelSubscribtion(ButtonId buttonId){
        servicesView.getButtonIdObserver().onNext(buttonId);
    }

    /**
     * status is the current state, and a null value throws NullPointerException from the String
     * switch. "PAUSED" sends "activate" and shows "ON" on success, "ON" sends "pause" and shows
     * "PAUSED", and any other value does nothing.
     */
    public void pgSubscriptionSwitch(boolean isChecked, String status) {
        switch (status) {
            case "OFF":
                servicesView.getButtonIdObserver().onNext(ServicesFragment.SUBSCRIBE_PG_BUTTON);
                break;
            case "PAUSED":
                pauseResumeService.execute(getPauseResumeSubscriber(TYPE_PG,"ON"), ServiceType.PERSONALNY_GOODOK, "activate");
                break;
            case "ON":
                pauseResumeService.execute(getPauseResumeSubscriber(TYPE_PG,"PAUSED"), ServiceType.PERSONALNY_GOODOK, "pause");
                break;
        }
    }

    public void zgSubscriptionSwitch(boolean isChecked, String status) {
        switch (status) {
            case "OFF":
                servicesView.getButtonIdObserver().onNext(ServicesFragment.SUBSCRIBE_ZG_BUTTON);
                break;
            case "PAUSED":
                pauseResumeService.execute(getPauseResumeSubscriber(TYPE_ZG,"ON"), ServiceType.ZAMENI_GOODOK, "activate");
                break;
            case "ON":
                pauseResumeService.execute(getPauseResumeSubscriber(TYPE_ZG,"PAUSED"), ServiceType.ZAMENI_GOODOK, "pause");
                break;
        }
    }

    /**
     * Any type other than TYPE_ZG is handled as PG. An error from either request goes to
     * showError.
     */
    public Subscriber<String> getStatusSubscriber(String servicetype){
        return new Subscriber<String>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable error) {
                servicesView.showError(error);
            }

            @Override
            public void onNext(String serviceStatus) {
                if(TYPE_ZG.equals(servicetype)){
                    servicesView.setZGViewStatus(serviceStatus);
                    servicesView.onLoadedData(TYPE_ZG);
                }else{
                    servicesView.onLoadedData(TYPE_PG);
                    servicesView.setPGViewStatus(serviceStatus);
                }
            }
        };
    }

    /**
     * status is the state to show after success, not the state the service was in before. The view
     * also gets it, together with the type, for its analytics event.
     */
    public Subscriber<Success> getPauseResumeSubscriber(String servicetype,String status){
        return new Subscriber<Success>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable error) {
                servicesView.showError(error);
            }
            @Override
            public void onNext(Success success) {
                if(TYPE_ZG.equals(servicetype)){
                    servicesView.setZGViewStatus(status);
                    servicesView.onLoadedData(TYPE_ZG);
                }else{
                    servicesView.onLoadedData(TYPE_PG);
                    servicesView.setPGViewStatus(status);
                }
                // report the service switch to GA
                servicesView.sendGAServiceSwitch(status,servicetype);
            }
        };
    }
}
