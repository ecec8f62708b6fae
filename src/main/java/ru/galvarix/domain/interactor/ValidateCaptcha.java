/*
 * Use case that checks the text a user typed against captcha data obtained earlier. It takes the
 * captcha data and the input string as its two parameters and passes both to the repository.
 */
package ru.galvarix.domain.interactor;

import javax.inject.Inject;

import ru.galvarix.domain.data.CaptchaData;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.executor.PostExecutionThread;
import ru.galvarix.domain.executor.ThreadExecutor;
import ru.galvarix.domain.repository.RBTRepository;

import rx.Observable;

public class ValidateCaptcha extends ZGUseCaseParametric2<Success, CaptchaData, String> {

    @Inject
    public ValidateCaptcha(RBTRepository rbtRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(rbtRepository, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<Success> getUseCaseObservable(CaptchaData captchaData, String captcha) {
        // Adds no mapping or checks of its own, so the repository's observable alone decides
        // success or error.
        return getRBTRepository().validateCaptcha(captchaData, captcha);
    }
}
