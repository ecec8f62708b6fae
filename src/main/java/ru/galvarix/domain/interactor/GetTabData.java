/*
 * Use case with no input that emits the List of TabData produced by RBTRepository.getToolbarItems.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.TabData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetTabData extends ZGUseCase<List<TabData>> {
    @Inject
    public GetTabData(RBTRepository RBTRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<List<TabData>> getUseCaseObservable() {
        return getRBTRepository().getToolbarItems();
    }
}
