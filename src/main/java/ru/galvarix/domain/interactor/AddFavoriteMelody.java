/*
 * Marks a song as a favourite. The Song given to getUseCaseObservable goes straight to the
 * repository's addFavSong, whose observable yields a Success result.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class AddFavoriteMelody extends ZGUseCaseParametric<Success, Song, RBTRepository> {

	@Inject
	public AddFavoriteMelody(RBTRepository rbtRepository,
							 ThreadExecutor threadExecutor,
							 PostExecutionThread postExecutionThread) {
		super(rbtRepository, threadExecutor, postExecutionThread);
	}

	/**
	 * Declared without an access modifier, so only code in this package can call it directly.
	 */
	@Override
	Observable<Success> getUseCaseObservable(Song song) {
		return getRBTRepository().addFavSong(song);
	}
}
