/*
 * Checks the update flow end to end. Each call to updateAvailable sets the installed versionName
 * through the Robolectric package-manager shadow and refreshes settings so the update-check URL is
 * current. It then fetches and parses the XML and compares the parsed version with the running
 * one. Every fetch hits the stub's updatecheck route, so the test can count the requests at the
 * end.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S16: the update check as a host calls it (the SDK has no caller of its own): the collection stand-in's answer to
 * CheckUpdate.ashx (version 2.10.0 in its data) read by VersionCheckXmlParser and compared with the running version.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private ServiceTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private boolean updateAvailable(String installed) throws Exception {
		// The shadow's mutable PackageInfo is edited in place, so the version compared on the last
		// line of this method is the one set here.
		shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName()).versionName = installed;
		MccServiceSettings.updateSettings(s.app);
		VersionCheck vc = new VersionCheckXmlParser().parse(HttpTools.getData(s.app, MccServiceSettings.updateCheckUrl()));
		assertEquals("2.10.0", vc.getVersion());
		assertEquals("http://localhost:8090/app.apk", vc.getUrl());
		assertEquals("A new version is out.", vc.getMessage());
		assertEquals("Later", vc.getNoButtonLabel());
		// isNewer is strict: an equal installed version gives false, as the 2.10.0 case shows.
		return vc.isNewer(BralatroTools.getBaseAppVersion(s.app));
	}

	@Test
	public void newerServerVersionIsAnUpdateAndTheSameOrOlderIsNot() throws Exception {
		// 2.9.1 is older than 2.10.0 only when the parts compare as numbers (9 < 10); as plain
		// text, "2.9" would sort after "2.10".
		assertTrue(updateAvailable("2.9.1"));
		assertTrue(updateAvailable("1.12"));
		assertFalse(updateAvailable("2.10.0"));
		assertFalse(updateAvailable("3.0"));
		assertTrue(new VersionCheck("2.10.0").isNewerOrEqual("2.10.0"));
		// Each of the four updateAvailable calls fetches once; building a VersionCheck directly
		// makes no request.
		assertEquals(4, s.stub.received("updatecheck").size());
	}
}
