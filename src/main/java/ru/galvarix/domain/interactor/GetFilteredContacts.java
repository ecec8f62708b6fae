package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.AlphabeticContact;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.ContactsRepository;

import rx.Observable;

/**
 * Emits the contacts whose lower-cased display name contains the given characters, one contact at
 * a time.
 */
public class GetFilteredContacts extends ZGUseCaseParametric<AlphabeticContact, String, ContactsRepository> {

    private String searchingChars;
    private GetContacts getContacts;

    @Inject
    public GetFilteredContacts(ContactsRepository contactsRepository,
                               ThreadExecutor threadExecutor,
                               PostExecutionThread postExecutionThread,
                               GetContacts getContacts) {
        super(contactsRepository, threadExecutor, postExecutionThread);
        this.getContacts = getContacts;
    }

    @Override
    protected Observable<AlphabeticContact> getUseCaseObservable(String chars) {
        // The search text is kept in a field that the filter reads when items arrive, so a later
        // call on the same instance changes the filter of an earlier stream that is still running.
        searchingChars = chars;

        return getContacts.getUseCaseObservable()
                .filter(contact -> filterContacts(contact));

    }

    public boolean filterContacts(AlphabeticContact contact)
    {
        // Both the display name and the search text are lower-cased, so the match ignores
        // case. An empty search text matches every contact, and a null name or null search text
        // throws.
        if(contact.getDisplayName().toLowerCase().contains(searchingChars.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
}
