/*
 * Fetches everything the account owns for both service types in one session request. getData runs
 * four sub-requests in a fixed order, and parseResponse reads the four responses back by position
 * and merges them into one pair of songs and catalogues. The songs side also gains the songs of
 * each music-box catalogue, so a caller gets every song the account can reach in one list.
 */
package ru.galvarix.data.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Session;
import ru.galvarix.domain.data.Song;

public class AllUserContentRequest implements SessionRequest<Pair<List<Song>,List<CatalogueData>>, List<Response>>{

    SessionRequest<List<Song>, Response> pgSongsRequest = RestApiImpl.getAccountSongsRequest(ServiceType.PERSONALNY_GOODOK);
    SessionRequest<List<Song>, Response> zgSongsRequest = RestApiImpl.getAccountSongsRequest(ServiceType.ZAMENI_GOODOK);

    SessionRequest<List<CatalogueData>, Response> pgCatalogueRequest = RestApiImpl.getAccountCatalogueDatasRequest(ServiceType.PERSONALNY_GOODOK);
    SessionRequest<List<CatalogueData>, Response> zgCatalogueRequest = RestApiImpl.getAccountCatalogueDatasRequest(ServiceType.ZAMENI_GOODOK);

    @Override
    public List<Response> getData(OkHttpClient client, Session session) throws Exception {

        // The requests run one after another on the caller's thread; if any of them throws, the
        // exception propagates and no list is returned.
        List<Response> responses = new ArrayList<>();
        responses.add(pgSongsRequest.getData(client, session));
        responses.add(zgSongsRequest.getData(client, session));
        responses.add(pgCatalogueRequest.getData(client, session));
        responses.add(zgCatalogueRequest.getData(client, session));

        return responses;
    }

    @Override
    public Pair<List<Song>,List<CatalogueData>> parseResponse(List<Response> response) throws Exception {

        // Indexes 0 to 3 must match the add order in getData: pgSongsRequest, zgSongsRequest,
        // pgCatalogueRequest, zgCatalogueRequest.
        List<Song> pgSongs = pgSongsRequest.parseResponse(response.get(0));
        List<Song> zgSongs = zgSongsRequest.parseResponse(response.get(1));

        List<CatalogueData> pgDatas = pgCatalogueRequest.parseResponse(response.get(2));
        List<CatalogueData> zgDatas = zgCatalogueRequest.parseResponse(response.get(3));

        List<Song> resultSongs = new ArrayList<>();
        List<CatalogueData> resultCatalogs = new ArrayList<>();
        resultCatalogs.addAll(pgDatas);
        resultCatalogs.addAll(zgDatas);

        resultSongs.addAll(pgSongs);
        resultSongs.addAll(zgSongs);


        // Music-box songs are appended after the direct songs, pg boxes before zg boxes, and no
        // duplicates are removed.
        for(CatalogueData data: pgDatas) {
            if (data.isMusicBox()) {
                resultSongs.addAll(data.getSongs());
            }
        }

        for(CatalogueData data: zgDatas) {
            if (data.isMusicBox()) {
                resultSongs.addAll(data.getSongs());
            }
        }

        return new Pair<>(resultSongs, resultCatalogs);
    }
}
