package com.bralatro.mcc.api;

/**
 * Decides from the SIM's and the network's MCC/MNC whether the device is on its own operator's
 * network, roaming nationally or roaming abroad.
 *
 * Two networks count as the same operator when MCC and MNC are equal, or when both are brands of
 * the app's operator (manifest operator_mcc / operator_mnc, see MccServiceSettings.isOperatorSim).
 * Two MCCs count as the same country when equal or listed together in COUNTRY_MCC_GROUPS. An
 * MCC of 0 or below means the operator id could not be read: it is never an operator cell and
 * never counts as roaming.
 */
public final class MccMncLookupTable {

	// Countries that were given more than one MCC
	private static final int[][] COUNTRY_MCC_GROUPS = {
		{310, 311, 312, 313, 314, 315, 316},	// United States
		{404, 405, 406},						// India
		{234, 235},								// United Kingdom
		{440, 441}								// Japan
	};

	private MccMncLookupTable() {
	}

	/**
	 * True when the network belongs to the SIM's operator.
	 */
	public static boolean isOperatorCell(int simMcc, int simMnc, int netMcc, int netMnc) {
		if (simMcc <= 0 || netMcc <= 0) {
			return false;
		}
		if (simMcc == netMcc && simMnc == netMnc) {
			return true;
		}
		return MccServiceSettings.isOperatorSim(simMcc, simMnc) && MccServiceSettings.isOperatorSim(netMcc, netMnc);
	}

	/**
	 * True when the network is in another country than the SIM.
	 */
	public static boolean isInternationallyRoaming(int simMcc, int simMnc, int netMcc, int netMnc) {
		if (simMcc <= 0 || netMcc <= 0) {
			return false;
		}
		return !isSameCountry(simMcc, netMcc);
	}

	/**
	 * True when the network is not the SIM's operator, at home (national roaming) or abroad.
	 */
	public static boolean isRoaming(int simMcc, int simMnc, int netMcc, int netMnc) {
		if (simMcc <= 0 || netMcc <= 0) {
			return false;
		}
		return !isOperatorCell(simMcc, simMnc, netMcc, netMnc);
	}

	private static boolean isSameCountry(int mcc1, int mcc2) {
		if (mcc1 == mcc2) {
			return true;
		}
		for (int[] group : COUNTRY_MCC_GROUPS) {
			boolean has1 = false;
			boolean has2 = false;
			for (int mcc : group) {
				has1 |= (mcc == mcc1);
				has2 |= (mcc == mcc2);
			}
			if (has1 && has2) {
				return true;
			}
		}
		return false;
	}
}
