package ru.galvarix.domain.interactor;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.galvarix.domain.data.Paging;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;

public class UseCaseExecutionTest {

    @Test
    public void pageableUseCaseRunsOnItsExecutorAndDeliversOnThePostThread() {
        Song song = new Song();
        song.setName("Song");
        song.setArtist("Artist");
        String[] call = new String[2];
        RBTRepository repository = (RBTRepository) Proxy.newProxyInstance(
                RBTRepository.class.getClassLoader(), new Class[]{RBTRepository.class},
                (proxy, method, args) -> {
                    call[0] = method.getName() + args[0] + "/" + args[1] + "/" + args[2];
                    return Observable.fromCallable(() -> {
                        call[1] = Thread.currentThread().getName();
                        return Collections.singletonList(song);
                    });
                });
        ExecutorService work = Executors.newSingleThreadExecutor(r -> new Thread(r, "work"));
        ExecutorService post = Executors.newSingleThreadExecutor(r -> new Thread(r, "post"));
        ThreadExecutor threadExecutor = work::execute;
        PostExecutionThread postExecutionThread = () -> Schedulers.from(post);
        String[] deliveredOn = new String[1];
        TestSubscriber<List<Song>> subscriber = new TestSubscriber<List<Song>>() {
            @Override
            public void onNext(List<Song> songs) {
                deliveredOn[0] = Thread.currentThread().getName();
                super.onNext(songs);
            }
        };

        new BundleSongs(repository, threadExecutor, postExecutionThread)
                .execute(subscriber, 12, new Paging(0, 4).getNextPage());
        subscriber.awaitTerminalEvent();

        subscriber.assertNoErrors();
        subscriber.assertValue(Collections.singletonList(song));
        subscriber.assertCompleted();
        assertEquals("getBundleSongs12/1/4", call[0]);
        assertEquals("work", call[1]);
        assertEquals("post", deliveredOn[0]);
        work.shutdown();
        post.shutdown();
    }

    @Test
    public void deleteFavoriteMelodyDeletesTheSong() {
        String[] called = new String[1];
        RBTRepository repository = (RBTRepository) Proxy.newProxyInstance(
                RBTRepository.class.getClassLoader(), new Class[]{RBTRepository.class},
                (proxy, method, args) -> {
                    called[0] = method.getName();
                    return Observable.just(Success.SUCCESS);
                });
        TestSubscriber<Success> subscriber = new TestSubscriber<>();

        new DeleteFavoriteMelody(repository, Runnable::run, Schedulers::immediate).execute(subscriber, new Song());

        subscriber.assertValue(Success.SUCCESS);
        assertEquals("deleteFavSong", called[0]);
    }
}
