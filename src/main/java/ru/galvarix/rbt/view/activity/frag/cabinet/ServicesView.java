/*
 * Contract the fragment offers to ServicesPresenter.setView: per-service status rendering, loading
 * and loaded visibility, errors, analytics and the button observer.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import ru.galvarix.ui.button.ButtonId;

import rx.Observer;

public interface ServicesView {

    void setPGViewStatus(String status);
    void setZGViewStatus(String status);

    Observer<ButtonId> getButtonIdObserver();

    void showError(Throwable e);
    void onLoadedData(String viewName);
    void onLoadingData();

    void sendGAServiceSwitch(String status, String type);
}
