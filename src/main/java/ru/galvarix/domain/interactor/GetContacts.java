/*
 * Use case that streams AlphabeticContact items from ContactsRepository; UseCase.execute runs it
 * on the injected thread executor and delivers results on the post-execution scheduler.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

import rx.Observable;

/**
 * Emits the phone's contacts one at a time.
 */
public class GetContacts extends UseCase<AlphabeticContact> {

    private final ContactsRepository contactsRepository;

    @Inject
    public GetContacts(ContactsRepository contactsRepository,
                       ThreadExecutor threadExecutor,
                       PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.contactsRepository = contactsRepository;
    }

    @Override
    protected Observable<AlphabeticContact> getUseCaseObservable() {
        // Observable.create hands each subscriber straight to the repository, which then decides
        // what that subscriber receives; this happens afresh for every subscription.
        return Observable.create(subscriber -> contactsRepository.getContacts(subscriber));
    }
}
