/*
 * Adds a testError overload that carries a TestResult; implementers must still supply the
 * string-only testError they inherit.
 */
package com.bralatro.mcc.api.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * A listener that also wants the result of the stage that failed, not only the message.
 */
public interface SpeedTestManagerListerner2 extends SpeedTestManagerListener {
	public void testError(TestResult result, String error);
}
