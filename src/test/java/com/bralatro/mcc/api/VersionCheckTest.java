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
 * S16: the update check as a host calls it (the SDK has no caller of its own): the answer from the server's
 * CheckUpdate.ashx read by VersionCheckXmlParser and compared with the running version.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private ServiceTestSupport s;
	private String latest;

	@Before
	public void setUp() throws Exception {
		s = ServiceTestSupport.start();
		s.stub.route("CheckUpdate.ashx", "updatecheck", q -> "<updatecheck>\n  <version>" + latest + "</version>\n"
				+ "  <link>http://localhost:8090/app.apk</link><header>Update</header><message>A new version is out.</message>"
				+ "<yestext>Update</yestext><notext>Later</notext>\n</updatecheck>");
		shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName()).versionName = "2.9.1";
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private boolean updateAvailable(String serverVersion) throws Exception {
		latest = serverVersion;
		MccServiceSettings.updateSettings(s.app);
		VersionCheck vc = new VersionCheckXmlParser().parse(HttpTools.getData(s.app, MccServiceSettings.updateCheckUrl()));
		assertEquals("http://localhost:8090/app.apk", vc.getUrl());
		assertEquals("A new version is out.", vc.getMessage());
		assertEquals("Later", vc.getNoButtonLabel());
		return vc.isNewer(BralatroTools.getBaseAppVersion(s.app));
	}

	@Test
	public void newerServerVersionIsAnUpdateAndTheSameOrOlderIsNot() throws Exception {
		assertTrue(updateAvailable("2.10.0"));
		assertTrue(updateAvailable("3.0"));
		assertFalse(updateAvailable("2.9.1"));
		assertFalse(updateAvailable("2.9.0"));
		assertTrue(new VersionCheck("2.9.1").isNewerOrEqual("2.9.1"));
		assertEquals(4, s.stub.received("updatecheck").size());
	}
}
