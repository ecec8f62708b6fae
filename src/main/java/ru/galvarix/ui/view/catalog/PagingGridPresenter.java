/*
 * Loads catalogue entries page by page into a grid, asking for the next page when the footer row
 * is bound. The everythingLoaded flag acts both as a lock while a page is in flight and as the end
 * marker after an empty page, and requestItems calls the use case only while it is false. page
 * counts the pages received, and a response while page is 0 clears the grid first, so reload
 * replaces the list instead of appending to it.
 */
package ru.galvarix.ui.view.catalog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

import java.util.List;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.interactor.ZGUseCaseParametric2;
import ru.galvarix.rbt.R;

import rx.Observer;
import rx.Subscriber;

public class PagingGridPresenter extends FooterRVPresenter<CatalogueData> implements UseCasePresenter {

    @SuppressWarnings("FieldCanBeLocal")
    private final int ITEMS_PER_PAGE = 8;
    private ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> useCase;
    private RequestManager requestManager;
    /**
     * Index of the next page to request, passed with ITEMS_PER_PAGE; it advances only when a page
     * arrives, not on error.
     */
    private int page = 0;
    private boolean everythingLoaded = false;
    private boolean firstPageLoaded = false;
    private Observer<Void> lastElementObserver = new SimpleObserver<Void>() {
        @Override
        public void onNext(Void aVoid) {
            Log.d("ZG", "last element observed. requesting items");
            // Runs on every footer bind; requestItems decides whether a request actually goes out.
            requestItems();
        }
    };
    private Observer<Void> dataReceivedObserver;
    private Observer<Throwable> throwableObserver;

    public PagingGridPresenter(ZGUseCaseParametric2<List<CatalogueData>, Integer, Integer> useCase,
                               Observer<CatalogueData> itemClickObserver,
                               Observer<Void> dataReceivedObserver,
                               Context context, RequestManager requestManager,
                               Observer<Throwable> throwableObserver,
                               int Columns) {
        super(R.layout.catalog_item, R.layout.melody_footer, itemClickObserver,
                context, Columns);
        this.useCase = useCase;
        this.requestManager = requestManager;
        setLastElementObserver(lastElementObserver);
        this.dataReceivedObserver = dataReceivedObserver;
        this.throwableObserver = throwableObserver;
    }

    @Override
    public void setDataToView(View view, CatalogueData data) {
        ImageView pic = (ImageView) view.findViewById(R.id.category_pic);
        TextView name = (TextView) view.findViewById(R.id.category_name);
        requestManager.load(data.getCoverImgUrl())
                .into(pic);
        name.setText(data.getName());
        View settingsAction = view.findViewById(R.id.action_settings);
        // The settings action shows only for entries that are both purchased and channels.
        settingsAction.setVisibility(data.isPurchased() && data.isChannel() ?
                View.VISIBLE : View.GONE);
    }

    private Subscriber<List<CatalogueData>> getChannelsSubscriber() {
        return new Subscriber<List<CatalogueData>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Flags the first page and passes the error on; everythingLoaded stays true after a
                // failure, so footer binds stop requesting until reload.
                firstPageLoaded = true;
                throwableObserver.onNext(e);
            }

            @Override
            public void onNext(List<CatalogueData> catalogueDatas) {
                for (CatalogueData data :catalogueDatas) {
                    Log.d("ZG", "page #" + page+" received channel: " + data.getName()
                            +" is fav:" + data.isFavorite() +
                            "is purchased" + data.isPurchased());
                }
                if (page == 0) {
                    // Page 0 starts a fresh list, which is what lets reload replace the old
                    // entries.
                    clear();
                }
                addData(catalogueDatas);
                // page advances even for an empty response; with pages of 8, 8, 3 and then 0
                // entries, only the last leaves everythingLoaded true and stops footer-triggered
                // loads.
                ++page;
                // An empty page means there is nothing more to load
                everythingLoaded = catalogueDatas.size() == 0;
                firstPageLoaded = true;
                dataReceivedObserver.onNext(null);
            }
        };
    }

    @Override
    public void requestItems() {
        // A missing use case, a page in flight or a previous empty page each skip the request.
        if (!everythingLoaded && useCase != null) {
            Log.d("ZG", "requesting items");
            useCase.execute(getChannelsSubscriber(), page, ITEMS_PER_PAGE);
            // Blocks further requests until the requested page arrives
            everythingLoaded = true;
        } else {
            Log.d("ZG", "not requesting items. everythingLoaded?" + everythingLoaded +
                    " useCase==null?" + (useCase == null));
        }
    }

    @Override
    public boolean isFirstPageLoaded() {
        return firstPageLoaded;
    }

    @Override
    public void reload() {
        if (useCase != null) {
            // Resetting to page 0 makes the next response clear the grid before adding.
            page = 0;
            // Blocks further requests until the requested page arrives
            everythingLoaded = true;
            // Runs even when everythingLoaded is true, so reload restarts paging after an empty
            // page or an error.
            useCase.execute(getChannelsSubscriber(), page, ITEMS_PER_PAGE);
        }
    }
}
