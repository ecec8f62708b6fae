/*
 * Create, read, update and delete of contact groups, each delegated to an RBTRepository method.
 * The four overrides are hooks declared by ZGUseCaseCRUD, and this class only maps each hook to
 * its repository call.
 */
package ru.galvarix.domain.interactor;

import java.util.List;

import javax.inject.Inject;

import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GroupUseCase extends ZGUseCaseCRUD<TargetGroup> {
    @Inject
    public GroupUseCase(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<TargetGroup> getCreateUseCaseObservable(TargetGroup params) {
        return getRBTRepository().createContactGroup(params);
    }

    @Override
    protected Observable<List<TargetGroup>> getReadUseCaseObservable() {
        return getRBTRepository().getContactGroups();
    }

    @Override
    protected Observable<TargetGroup> getUpdateUseCaseObservable(TargetGroup params) {
        return getRBTRepository().updateContactGroup(params);
    }

    @Override
    protected Observable<TargetGroup> getDeleteUseCaseObservable(TargetGroup params) {
        return getRBTRepository().deleteContactGroup(params);
    }
}
