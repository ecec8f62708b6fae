/*
 * Unit tests of the MCC/MNC checks, each taking a first and a second MCC/MNC pair. Equal pairs are
 * the operator and not roaming, a different MNC is national roaming, and a different MCC is
 * international roaming. A 0/0 pair on either side makes the checks false. The last test writes
 * operator_mcc and operator_mncs into the MccService manifest metadata and reloads the settings,
 * so that several MNCs count as one operator.
 */
package com.bralatro.mcc.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MccMncLookupTableTest {

	@Test
	public void ownNetworkIsOperatorAndNotRoaming() {
		assertTrue(MccMncLookupTable.isOperatorCell(250, 1, 250, 1));
		assertFalse(MccMncLookupTable.isRoaming(250, 1, 250, 1));
		// Same MCC and MNC: an operator cell and no roaming of either kind.
		assertFalse(MccMncLookupTable.isInternationallyRoaming(250, 1, 250, 1));
	}

	@Test
	public void otherNetworkAtHomeIsNationalRoaming() {
		assertFalse(MccMncLookupTable.isOperatorCell(250, 1, 250, 2));
		assertTrue(MccMncLookupTable.isRoaming(250, 1, 250, 2));
		// Same MCC with another MNC: roaming, but not international.
		assertFalse(MccMncLookupTable.isInternationallyRoaming(250, 1, 250, 2));
	}

	@Test
	public void networkAbroadIsInternationalRoamingExceptWithinOneCountry() {
		// Different MCCs count as international roaming.
		assertTrue(MccMncLookupTable.isInternationallyRoaming(250, 1, 244, 5));
		assertTrue(MccMncLookupTable.isRoaming(250, 1, 244, 5));
		// the United States have several MCCs
		assertFalse(MccMncLookupTable.isInternationallyRoaming(310, 260, 311, 480));
	}

	@Test
	public void unreadOperatorIdIsNeitherOperatorNorRoaming() {
		// A 0/0 pair gives false whether it comes first or second.
		assertFalse(MccMncLookupTable.isOperatorCell(0, 0, 250, 1));
		assertFalse(MccMncLookupTable.isInternationallyRoaming(0, 0, 250, 1));
		assertFalse(MccMncLookupTable.isRoaming(250, 1, 0, 0));
	}

	@Test
	public void brandsOfTheManifestOperatorAreOneOperator() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Edits the package info Robolectric holds for the app, so updateSettings reads the
		// changed metadata.
		PackageInfo pi = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
		for (ServiceInfo si : pi.services) {
			if (si.name.equals(MccService.class.getName())) {
				si.metaData.putInt("operator_mcc", 250);
				// The MNCs are a comma-separated list with a space, and both 1 and 17 become the
				// operator.
				si.metaData.putString("operator_mncs", "1, 17");
			}
		}
		MccServiceSettings.updateSettings(c);

		assertTrue(MccMncLookupTable.isOperatorCell(250, 1, 250, 17));
		// Between the two listed MNCs there is no roaming in either order, while MNC 2, not
		// listed, is still roaming.
		assertFalse(MccMncLookupTable.isRoaming(250, 17, 250, 1));
		assertTrue(MccMncLookupTable.isRoaming(250, 1, 250, 2));
	}
}
