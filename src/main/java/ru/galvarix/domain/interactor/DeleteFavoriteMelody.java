/*
 * Removes a song from favourites. The Song given to getUseCaseObservable is passed directly to the
 * repository's deleteFavSong, whose observable yields a Success result.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class DeleteFavoriteMelody extends ZGUseCaseParametric<Success, Song, RBTRepository> {

	@Inject
	public DeleteFavoriteMelody(RBTRepository rbtRepository,
								ThreadExecutor threadExecutor,
								PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	@Override
	Observable<Success> getUseCaseObservable(Song song) {
		return getRBTRepository().deleteFavSong(song);
	}
}
