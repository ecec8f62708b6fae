/*
 * Use case taking one String, passed as locale to the repository's getCaptcha, and returning its
 * Observable of CaptchaData. ZGUseCaseParametric is typed with the result, the parameter and
 * RBTRepository.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class GetCaptcha extends ZGUseCaseParametric<CaptchaData, String, RBTRepository> {
    @Inject
    public GetCaptcha(RBTRepository RBTRepository, ThreadExecutor threadExecutor,
                      PostExecutionThread postExecutionThread) {
        super(RBTRepository, threadExecutor, postExecutionThread);
    }

    /**
     * The whole parameter goes to the repository unchanged; no locale checking or default happens
     * here.
     */
    @Override
    protected Observable<CaptchaData> getUseCaseObservable(String locale) {
        return getRBTRepository().getCaptcha(locale);
    }
}
