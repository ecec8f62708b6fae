/*
 * Fills a three-column grid of melodies from one use case call, started by the first footer bind
 * or by reload. The loaded flag gates footer-triggered requests: requestItems sets it, a result
 * keeps it set and an error clears it so the next footer bind tries again. Either outcome marks
 * the first page as loaded and is forwarded to the data or error observer.
 */
package ru.galvarix.ui.view.catalog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

import java.util.List;

import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.interactor.ZGUseCase;
import ru.galvarix.rbt.R;

import rx.Observer;
import rx.Subscriber;

/**
 * Loads melodies through a single use case call per load; the result is merged in by addData.
 */
public class PagelessGridPresenter extends FooterRVPresenter<Melody> implements UseCasePresenter {

    private RequestManager requestManager;
    private boolean loaded = false;
    private boolean firstPageLoaded = false;
    public static final int COLUMNS = 3;
    private Observer<Void> lastElementObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            // Fires each time the footer binds; the list is requested once per load.
            if (!loaded) {
                requestItems();
            }
        }
    };
    private Observer<Void> dataReceivedObserver;
    private ZGUseCase<List<Melody>> useCase;
    private Observer<Throwable> throwableObserver;

    public PagelessGridPresenter(ZGUseCase<List<Melody>> useCase,
                                 Observer<Melody> itemClickObserver,
                                 Observer<Void> dataReceivedObserver,
                                 Context context, RequestManager requestManager,
                                 Observer<Throwable> throwableObserver) {
        // COLUMNS is 3, so the grid has three spans and the footer fills all three.
        super(R.layout.catalog_item, R.layout.melody_footer, itemClickObserver,
                context, COLUMNS);
        this.useCase = useCase;
        this.requestManager = requestManager;
        setLastElementObserver(lastElementObserver);
        this.dataReceivedObserver = dataReceivedObserver;
        this.throwableObserver = throwableObserver;
    }

    private Subscriber<List<Melody>> getChannelsSubscriber() {
        return new Subscriber<List<Melody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                firstPageLoaded = true;
                loaded = false;
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(List<Melody> melodyDatas) {
                // addData moves melodies already shown to the end rather than duplicating them, so
                // a reload does not double the grid.
                addData(melodyDatas);
                firstPageLoaded = true;
                loaded = true;
                // Signals only after the melodies are already in the adapter.
                dataReceivedObserver.onNext(null);
            }
        };
    }

    @Override
    public void setDataToView(View view, Melody data) {
        ImageView pic = (ImageView) view.findViewById(R.id.category_pic);
        TextView name = (TextView) view.findViewById(R.id.category_name);
        requestManager.load(data.getImgUrl())
                .into(pic);
        name.setText(data.getName());
        // The settings action in the shared item layout is hidden for every melody.
        view.findViewById(R.id.action_settings).setVisibility(View.GONE);
    }

    @Override
    public void reload() {
        // Unlike footer binds, reload ignores the loaded flag and calls the use case whenever one
        // is set.
        requestItems();
    }

    @Override
    public void requestItems() {
        // Without a use case nothing is requested and loaded keeps its value.
        if (useCase != null) {
            useCase.execute(getChannelsSubscriber());
            loaded = true;
        }
    }

    @Override
    public boolean isFirstPageLoaded() {
        return firstPageLoaded;
    }
}
