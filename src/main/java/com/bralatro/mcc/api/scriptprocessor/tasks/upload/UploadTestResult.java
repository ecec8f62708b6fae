package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

/**
 * Result of one upload thread: the same figures as a download.
 */
public class UploadTestResult extends DownloadTestResult {

    public UploadTestResult()
    {
        super();
    }
}
