package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * A pause of the test's duration between two other tests.
 */
public class WaitTest extends BaseTest {
	private boolean mRefreshLocation = false;

	public WaitTest() {
	}

	/**
	 * Only "true" (any case) turns it on, as with the other boolean attributes.
	 */
	public void setRefreshLocation(String refreshLocation) {
		mRefreshLocation = tryParseBoolean(refreshLocation);
	}
}
