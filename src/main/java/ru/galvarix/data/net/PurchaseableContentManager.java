/*
 * Marks items returned by network requests as purchased, using two caches of the account's songs
 * and catalogues that are refilled from AllUserContentRequest when stale.
 * executePurchaseableRequest refreshes the caches, runs the request and copies purchased state,
 * order and setups from cached copies onto the fresh items. addItem and removeItem keep the caches
 * in step after a purchase or removal without a reload.
 */
package ru.galvarix.data.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import ru.galvarix.data.net.requests.NetworkRequest;
import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Song;

import rx.Observable;

public class PurchaseableContentManager {

    private OkHttpClient client;
    private SessionRequestManager sessionRequestManager;

    private PurchaseableContent<Song> userSongs = new PurchaseableContent<Song>();
    private PurchaseableContent<CatalogueData> userCatalogues = new PurchaseableContent<CatalogueData>();

    public PurchaseableContentManager(OkHttpClient client, SessionRequestManager sessionRequestManager){
        this.client = client;
        this.sessionRequestManager = sessionRequestManager;
    }

    public void clear(){
        userSongs.clear();
        userCatalogues.clear();
    }

    public <A extends Purchaseable> Observable<List<A>> getIgapiRequestObservable(final NetworkRequest<List<A>, Response, Void> purchaseableRequest){
        // Each subscription reruns the request on the subscribing thread and emits the marked list
        // or the error.
        return Observable.create(subscriber -> {
            try {
                sessionRequestManager.checkNetwork();
                List<A> result = executePurchaseableRequest(purchaseableRequest);
                subscriber.onNext(result);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    public <A extends Purchaseable> List<A> executePurchaseableRequest(NetworkRequest<List<A>, Response, Void> purchaseableRequest) throws Exception {
        ensureFreshContent();
        sessionRequestManager.checkNetwork();
        // The request is sent with a null session; the cache refresh runs first so that marking
        // sees current ownership.
        Response response = purchaseableRequest.getData(client, null);
        List<A> list = purchaseableRequest.parseResponse(response);
        return markPurchased(list, userSongs, userCatalogues);
    }

    /**
     * Synchronized so that concurrent callers refresh only once: a second caller waits, then finds
     * the caches fresh. Both caches reload when either one is stale, and addItems merges into the
     * existing maps rather than replacing them.
     */
    private synchronized void ensureFreshContent() throws Exception {
        if (userSongs.isOutdated() || userCatalogues.isOutdated()) {
            try{
                Pair<List<Song>, List<CatalogueData>> data =
                        sessionRequestManager.executeSessionRequest(new AllUserContentRequest());
                userSongs.addItems(PurchaseableContent.getUserContent(data));
                userCatalogues.addItems(data.second);
            } catch (Exception e){
                // NEED_AUTHORISATION is compared by identity; it leaves the caches unchanged and
                // still outdated, so marking goes on against them and the next call tries again.
                if(e != SessionRequestManager.NEED_AUTHORISATION)
                    throw e;
            }
        }
    }

    public <A extends Purchaseable> void markPurchased(List<A> data){
        markPurchased(data, userSongs, userCatalogues);
    }

    private static <A extends Purchaseable> List<A> markPurchased(List<A> data, PurchaseableContent<Song> userSongs,
                                                                  PurchaseableContent<CatalogueData> userCatalogues) {
        // The list type is judged from its first element, so a list must hold only songs or only
        // catalogues; an empty list is returned untouched.
        if (data.size() > 0) {
            if (data.get(0) instanceof Song) {
                markSongsPurchased((List<Song>)data, userSongs);
            } else {
                markCataloguesPurchased((List<CatalogueData>) data, userSongs, userCatalogues);
            }
        }
        return data;
    }

    private static void markSongsPurchased(List<Song> data, PurchaseableContent<Song> userSongs) {
        for(Song song: data) {
            if (userSongs.contains(song)) {
                song.setPurchased(true);
                // Copies order, and setups unless the item has its own (they are newer than the
                // cached copy's), from the cached copy onto the item being shown.
                Song s = userSongs.getItem(song.getReference());
                if (!song.hasSetups()) song.setSetups(s.getSetups());
                song.setOrder(s.getOrder());
            }
        }
    }

    private static void markCataloguesPurchased(List<CatalogueData> data, PurchaseableContent<Song> userSongs,
                                                PurchaseableContent<CatalogueData> userCatalogues) {
        for(CatalogueData cd: data) {
            // Songs are marked before their catalogue; a music box takes its state from
            // allSongsPurchased, other catalogues from the catalogue cache, and order is copied
            // only when the catalogue is cached.
            markSongsPurchased(cd.getSongs(), userSongs);
            boolean containsCatalogue = userCatalogues.contains(cd);
            cd.setPurchased(cd.isMusicBox() ? cd.allSongsPurchased() : containsCatalogue);
            if (containsCatalogue) cd.setOrder(userCatalogues.getItem(cd.getReference()).getOrder());
        }
    }

    public void addItem(Purchaseable purchaseable) {
        purchaseable.setPurchased(true);
        if (purchaseable instanceof Song) {
            // Setups are reset to an empty list, and this same object is stored, so later changes
            // to it show in the cache.
            purchaseable.setSetups(new ArrayList<>());
            userSongs.addItem((Song) purchaseable);
        } else {
            CatalogueData cd = (CatalogueData) purchaseable;
            // A music box is cached only through its songs; the box itself is not added to
            // userCatalogues.
            if (cd.isMusicBox()) {
                for (Song s : cd.getSongs()) {
                    s.setPurchased(true);
                    s.setSetups(new ArrayList<>());
                    userSongs.addItem(s);
                }
            } else {
                purchaseable.setSetups(new ArrayList<>());
                userCatalogues.addItem((CatalogueData) purchaseable);
            }
        }
    }

    public void removeItem(Purchaseable a) {
        a.setPurchased(false);
        if (a instanceof CatalogueData) {
            // Removing a music box leaves its songs in userSongs; any item that is not a catalogue
            // is cast to Song.
            userCatalogues.removeItem((CatalogueData) a);
        } else {
            userSongs.removeItem((Song) a);
        }
    }
}
