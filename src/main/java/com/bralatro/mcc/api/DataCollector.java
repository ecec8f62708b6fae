/*
 * Keeps one DataCollection of radio, network, location, battery, screen and identity values
 * current from platform callbacks, and passes changes to an optional listener and to alert, call
 * and mini-tracker collaborators. The callback methods are the entry points: each writes keys into
 * mCurrentState, runs one or more private refresh methods that re-read system services, and then
 * notifies whichever of mListener, mAlertCollector, mCallCollector and mMiniTracker are set. Every
 * callback except callbackScreenStateChanged is synchronized on this instance, so nested calls
 * such as refreshCellLocation into callbackCellLocationChanged re-enter the same monitor. Location
 * fixes are kept per provider and are replaced only when compareLocations rates the new fix
 * better. Collaborators are attached only through setters after construction, so the constructor's
 * own refreshes notify none of them.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.batterymonitor.BatteryMonitor;
import com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;
import com.bralatro.mcc.api.types.WifiScan;
import com.bralatro.mcc.api.types.WifiScanList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the mutable state map mCurrentState; collaborators either receive a new DataCollection
 * built from it or, through getCurrentState and cellChanged, the live object itself.
 */
public class DataCollector {

	/**
	 * Values written to the cell_location_type key; callbackCellLocationChanged compares old and
	 * new values of that key to detect a technology change.
	 */
	public static final String UNKNOWN = "unknown";
	public static final String LTE = "lte";
	public static final String UMTS = "umts";
	public static final String GSM = "gsm";

	/**
	 * Shared state map that every callback and refresh method reads and writes; created once in
	 * the constructor and never replaced.
	 */
	private DataCollection mCurrentState = null;
	private DataCollectorListener mListener = null;
	private AlertCollector mAlertCollector = null;
	private CallCollector mCallCollector = null;
	
	/**
	 * Last accepted fix per provider, each held as a Location copy; callbackLocationChanged
	 * compares incoming fixes against these, and clearLocation and shutdown reset them to null.
	 */
	private Location mCurrentGpsLocation = null;
	private Location mCurrentNetworkLocation = null;
	
	/**
	 * Last call state seen, as a TelephonyManager CALL_STATE value; -1 before the first callback,
	 * so the first callback matches none of the transition branches and only records the state.
	 */
	private int mCurrentCallState = -1;
	/**
	 * Call timing for the current call: start is set on entering OFFHOOK, end on returning to
	 * IDLE, and 0 means not yet set.
	 */
	private long mCurrentCallStartTime = 0l;
	private long mCurrentCallEndTime = 0l;
	/**
	 * Lowercased radio-log line of the last disconnect cause already reported; the backward log
	 * scan stops when it reaches this line so one cause is not reported twice.
	 */
	private String mLastCallFailureLogString = "";
	private boolean mCurrentCallIsOutgoing = false;

	/**
	 * Last battery values seen; they start at -1 so the first battery callback always counts as a
	 * change.
	 */
	private int mCurrentBatteryLevel = -1;
	private int mCurrentBatteryState = -1;
	private int mCurrentBatteryPlugged = -1;
			
	private Context mContext = null;

	/**
	 * Integer.MIN_VALUE means no Ec/No sample seen yet; the signal callback uses mFirstEcno as a
	 * three-state marker (see there).
	 */
	private int mFirstRxQual = Integer.MIN_VALUE;
	private int mFirstEcio = Integer.MIN_VALUE;
	private int mFirstEcno = Integer.MIN_VALUE;
	private BatteryMonitor mBatteryMonitor = null;

	private MiniTracker mMiniTracker = null;
		
	/**
	 * Set by the signal callback when a usable strength is obtainable only from signal bars, and
	 * cleared as soon as a dBm reading falls in range.
	 */
	public static boolean deviceHasSamsungSignalStrengthBug = false;
		
	public int mDataActivityDirection = TelephonyManager.DATA_ACTIVITY_NONE;

	/**
	 * When set, refreshNetworkConnectivityState reports the three override values instead of what
	 * ConnectivityManager says for mobile data; used while a call is active on a GSM cell.
	 */
	private boolean mMobileDataStateOverride = false;
	private boolean mMobileDataOverrideAvailability = false;
	private String mMobileDataOverrideState = "connected";
	private String mMobileDataOverrideSubtype = "Unknown";

	/**
	 * Builds the initial state: static build and app fields, an optional MiniTracker, an optional
	 * BatteryMonitor restored from disk, then one pass of the refresh methods and the current
	 * screen state.
	 */
	public DataCollector(Context ctx) {
		mContext = ctx;

		BralatroTools.log(this.getClass().getName(), "Starting data collector ...");

		// data minitracker enable
		if (MccServiceSettings.getCallServiceTrackingEnabled(ctx)
				|| MccServiceSettings.getDroppedCallServiceTrackingEnabled(ctx)
				|| MccServiceSettings.getDownloadMinimumSampleDuration(ctx) > 0
				|| MccServiceSettings.getUploadMinimumSampleDuration(ctx) > 0) {
			BralatroTools.log(this.getClass().getName(), "Enabling MiniTracker ...");
			mMiniTracker = new MiniTracker(ctx, this);
		}

		mCurrentState = new DataCollection();
		mCurrentState.putString("build_manufacturer", android.os.Build.MANUFACTURER);
		mCurrentState.putString("build_model", android.os.Build.MODEL);
		mCurrentState.putString("os_version", android.os.Build.VERSION.RELEASE);
		// app_version combines the base app version and the operator code with a dash; refresh
		// rewrites it the same way so a settings change shows up later.
		mCurrentState.putString("app_version", BralatroTools.getBaseAppVersion(mContext) + "-" + MccServiceSettings.getOperatorCode());
		mCurrentState.putString("app_platform", "android");
		mCurrentState.putInt("app_operator", MccServiceSettings.getAppOperator());

		// The monitor is restored from the private file it is saved to on every battery callback,
		// so daily usage survives a restart; a read or cast failure falls back to a fresh monitor.
		if (MccServiceSettings.getBatteryMonitorEnabled()) {
			try {
				if (FileTools.privateFileExists(mContext, "battery_data_monitor")) {
					BralatroTools.log(this.getClass().getName(), "Battery Monitor File size: " + FileTools.privateFileSize(mContext, "battery_data_monitor"));
					mBatteryMonitor = (BatteryMonitor)FileTools.loadObjectFromPrivateFile(mContext, "battery_data_monitor");

				} else {
					mBatteryMonitor = new BatteryMonitor();
				}
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getName(), e);
				mBatteryMonitor = new BatteryMonitor();
			}
		}

		// Because || short-circuits, refreshNetworkConnectivityState runs only if the location
		// refresh returned false, and refreshTelephonyState only if both earlier calls returned
		// false; mListener is still null here as it is set only by setListener.
		if ((refreshLocationProviderState() || refreshNetworkConnectivityState() || refreshTelephonyState()) && mListener != null) {
			mListener.dataCollectorChanged();
		}

		// Seeds screen_on and the battery monitor's screen state, since screen callbacks arrive
		// only on a later change.
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			callbackScreenStateChanged(true);
		} else {
			callbackScreenStateChanged(false);
		}
	}

	public void setAlertCollector(AlertCollector ac) {
		mAlertCollector = ac;
	}
	
	public void setCallCollector(CallCollector cc) {
		mCallCollector = cc;
	}
	
	/**
	 * Fires dataCollectorChanged at once so a newly attached listener can read the current state
	 * without waiting for the next event.
	 */
	public void setListener(DataCollectorListener l) {
		mListener = l;

		if (null != mListener)
			mListener.dataCollectorChanged();
	}

	// Phone state listeners
	public synchronized void callbackCallStateChanged(int state, String incomingNumber) {
		// Derives call start, end and direction from the previous and new call state, records the
		// caller or "-1" number, adjusts the GSM mobile-data override, refreshes telephony, and
		// notifies the tracker, call collector and listener in that order.
		try {
			long now = BralatroTools.currentTimeMillis();

			// If we go offhook or ringing while the service state is out of service, ignore the call state change
			if (state == 2 || state == 1) {
				String serviceState = mCurrentState.getString("service_state");
				if (serviceState != null && (serviceState.equalsIgnoreCase("out_of_service") || serviceState.equalsIgnoreCase("telephony_off"))) {
					BralatroTools.log(this.getClass().getName(), "onCallStateChanged: Handset out of service, ignoring call state change");
					return;
				}
			}

			String causeCode = null;

			// IDLE straight to OFFHOOK is treated as an outgoing call; "-1" is recorded as the
			// number only if callbackOutgoingNumberChanged has not already put an outgoing_number.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState == TelephonyManager.CALL_STATE_IDLE) {
				// The device previously wasn't in a call at all, and now the state has changed to active, this implies that we have made a phone call.
				mCurrentCallStartTime = now;
				mCurrentCallEndTime = 0l;
				mCurrentCallIsOutgoing = true;
				
				if (mCurrentState.get("outgoing_number") == null) {
					if (mCallCollector != null) {
						mCallCollector.setInternalOutgoingNumber("-1");
					}
					mCurrentState.putString("outgoing_number", "-1");
					mCurrentState.remove("incoming_number");
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState == TelephonyManager.CALL_STATE_RINGING) {
				// The ringing state has elapsed and now off hook is happening
				mCurrentCallStartTime = now;
				mCurrentCallEndTime = 0l;
				mCurrentCallIsOutgoing = false;
				
			} else if (state == TelephonyManager.CALL_STATE_IDLE && mCurrentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Call is not ongoing anymore, end time
				if (mCurrentCallEndTime == 0l && mCurrentCallStartTime > 0l) {
					mCurrentCallEndTime = now;
					
					// The radio-log disconnect cause is read only below API level 11 and only with
					// READ_LOGS granted; on other devices causeCode stays null for the call
					// collector.
					if (android.os.Build.VERSION.SDK_INT < 11) {
						PackageManager pm = mContext.getPackageManager();
						boolean readLogsCapability = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_LOGS", mContext.getPackageName()));
						if (readLogsCapability) {
							causeCode = getLastLoggedCallDisconnectCause();
						}
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_RINGING && mCurrentCallState == TelephonyManager.CALL_STATE_IDLE) {
				mCurrentCallIsOutgoing = false;
				mCurrentCallEndTime = 0l;
				mCurrentCallStartTime = 0l;
				
				if (incomingNumber == null) {
					incomingNumber = "-1";
				}
				
				if (mCallCollector != null) {
					mCallCollector.setInternalIncomingNumber(incomingNumber);
				}
				
				// The call collector always gets the real number, but the state map keeps it only
				// when dialled-number collection is enabled; otherwise both the map and the logged
				// number become "-1".
				boolean collectDialledNumbers = MccServiceSettings.getCollectDialledNumbers(mContext);
				if (collectDialledNumbers) {
					mCurrentState.putString("incoming_number", incomingNumber);
					mCurrentState.remove("outgoing_number");
				} else {
					mCurrentState.putString("incoming_number", "-1");
					mCurrentState.remove("outgoing_number");
					incomingNumber = "-1";
				}
			}

			boolean callStateChanged = false;
			
			// Only override if there is an actual change
			if (mCurrentCallState != state) {
				callStateChanged = true;
				mCurrentCallState = state;
				mCurrentState.putString("call_state", DataCollectorStrings.getCallStateString(mCurrentCallState));
			}

			BralatroTools.log(this.getClass().getName(), "onCallStateChanged: " + DataCollectorStrings.getCallStateString(state) + " incomingNumber=" + incomingNumber);

			// On GSM cells, mobile data is reported as disconnected while a call is active
			String networkType = mCurrentState.getString("cell_location_type");
			// On a GSM cell a non-idle call freezes mobile data as disconnected with the
			// availability seen now; the override is applied the next time
			// refreshNetworkConnectivityState runs, and any other cell type clears it.
			if (networkType != null && networkType.equalsIgnoreCase("gsm")) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					mMobileDataStateOverride = false;
				} else {
					mMobileDataStateOverride = true;
					mMobileDataOverrideAvailability = mCurrentState.getBoolean("mobile_data_available");
					mMobileDataOverrideState = "disconnected";
					mMobileDataOverrideSubtype = "Unknown";
				}
			} else {
				mMobileDataStateOverride = false;
			}

			refreshTelephonyState();
			
			// takePoint runs before start or stop so the tracker records the state at the moment
			// of the change; tracking runs while ringing or off-hook and stops at idle.
			if (mMiniTracker != null) {
				mMiniTracker.takePoint(false);
				
				if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
					mMiniTracker.start(5000);
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					mMiniTracker.stop();
				}
			}
			
			// Locations are refreshed first so the DataCollection handed to the call collector
			// carries the latest fix along with the cause code.
			if (mCallCollector != null) {
				refreshLocation();
				mCallCollector.callStateChanged(state, new DataCollection(mCurrentState), causeCode);
			}
			
			if (null != mListener)  {
				mListener.dataCollectorChanged();
				
				if (callStateChanged) {
					mListener.dataCollectorCallStateChanged(mCurrentCallState);
				}
			}
			
			// Numbers are removed only after all notifications, so the idle-state DataCollection
			// still carries the number of the call that just ended.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				mCurrentState.remove("incoming_number");
				mCurrentState.remove("outgoing_number");
			}
			
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Records the dialled number: the call collector always gets the real number through
	 * setInternalOutgoingNumber, while the state map and outgoingNumberChanged get "-1" unless
	 * dialled-number collection is enabled; a null number becomes "-1" first.
	 */
	public synchronized void callbackOutgoingNumberChanged(String number) {

		try {
			BralatroTools.log(this.getClass().getName(), "callbackOutgoingNumberChanged: outgoingNumber=" + number);
			
			if (number == null) {
				number = "-1";
			}
			
			if (mCallCollector != null) {
				mCallCollector.setInternalOutgoingNumber(number);
			}
			
			boolean collectDialledNumbers = MccServiceSettings.getCollectDialledNumbers(mContext);
			if (collectDialledNumbers) {
				mCurrentState.putString("outgoing_number", number);
				mCurrentState.remove("incoming_number");
			} else {
				mCurrentState.putString("outgoing_number", "-1");
				mCurrentState.remove("incoming_number");
				number = "-1";
			}
			
			if (mCallCollector != null) {
				mCallCollector.outgoingNumberChanged(number);
			}
			
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Rebuilds the serving-cell keys from a GsmCellLocation, adds the ARFCN or PCI or PSC when
	 * available and the neighbour list, then detects a change of CID, LAC, technology, MCC or MNC
	 * to queue an optional cell-change event and notify collaborators; any other CellLocation type
	 * leaves all cell keys as they were.
	 */
	public synchronized void callbackCellLocationChanged(CellLocation cellLocation) {
		try {
			long now = BralatroTools.currentTimeMillis();

			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
			int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);

			ArrayList<String> lines = new ArrayList<String>();

			int oldCid = mCurrentState.getCid();
			int oldLac = mCurrentState.getLac();
			int oldMcc = mCurrentState.getNetworkMcc();
			int oldMnc = mCurrentState.getNetworkMnc();
			String oldTech = mCurrentState.getString("cell_location_type", UNKNOWN);

			// An LTE cell stores its area code as TAC and always sets newLac to 0, so the old LAC
			// is zeroed too; otherwise an LTE-to-LTE update would always look like a change.
			if (oldTech.equals(LTE)) { oldLac = 0; }

			int newCid = oldCid;
			int newLac = oldLac;
			int newMcc = oldMcc;
			int newMnc = oldMnc;

			String newTech = oldTech;

			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;

				int cid = gsmLocation.getCid();

				// Get SIM operator
				String simMccMnc = mCurrentState.getString("sim_operator_id");
				// Operator IDs are split as three MCC digits and the rest as MNC, for example
				// "23415" gives 234 and 15; a missing or malformed ID leaves both at 0.
				int simMcc = 0, simMnc = 0;

				try {
					simMcc = Integer.parseInt(simMccMnc.substring(0,3));
					simMnc = Integer.parseInt(simMccMnc.substring(3));
				} catch (Exception e) { }

				// Get network operator
				String networkMccMnc = mCurrentState.getString("network_operator_id");
				int networkMcc = 0, networkMnc = 0;

				try {
					networkMcc = Integer.parseInt(networkMccMnc.substring(0,3));
					networkMnc = Integer.parseInt(networkMccMnc.substring(3));
				} catch (Exception e) { }
				
				// A cell is accepted only with a CID above 0 that is neither 65535 nor
				// Integer.MAX_VALUE, and, when operator-only collection is on, only if the network
				// is the SIM operator's or an international roaming network.
				if (cid > 0 && cid != 65535 && cid != Integer.MAX_VALUE && (!MccServiceSettings.getCollectOnlyOperatorCellsEnabled() || MccMncLookupTable.isOperatorCell(simMcc, simMnc, networkMcc, networkMnc) || MccMncLookupTable.isInternationallyRoaming(simMcc, simMnc, networkMcc, networkMnc))) {

					// Every cell key is cleared before writing so keys of the previous technology
					// (for example an LTE TAC after moving to UMTS) do not linger.
					mCurrentState.remove("cell_location_type");
					mCurrentState.remove("cell_location_gsm_cid");
					mCurrentState.remove("cell_location_gsm_lac");
					mCurrentState.remove("cell_location_gsm_rnc");
					mCurrentState.remove("cell_location_gsm_psc");
					mCurrentState.remove("cell_location_gsm_mcc");
					mCurrentState.remove("cell_location_gsm_mnc");
					mCurrentState.remove("cell_location_gsm_tac");
					mCurrentState.remove("cell_location_gsm_pci");

					mCurrentState.putString("cell_location_type", UNKNOWN);
					mCurrentState.putInt("cell_location_gsm_mcc", networkMcc);
					mCurrentState.putInt("cell_location_gsm_mnc", networkMnc);

					newMcc = networkMcc;
					newMnc = networkMnc;

					// Network type 13 is LTE; for LTE the GsmCellLocation's LAC field is recorded
					// as the TAC and the whole CID is kept without RNC splitting.
					if (networkType == 13 /* LTE */) {
						mCurrentState.putInt("cell_location_gsm_cid", cid);
						mCurrentState.putInt("cell_location_gsm_tac", gsmLocation.getLac());
						mCurrentState.putString("cell_location_type", LTE);

						newCid = cid;
						newLac = 0;
						newTech = LTE;
						
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								// Only the first registered entry is examined; the loop breaks on
								// it whatever its type, so PCI and EARFCN are added only when that
								// entry is LTE.
								List<CellInfo> allCells = tm.getAllCellInfo();
								if (allCells != null) {
									// Only the first registered cell is considered
									for (CellInfo ci : allCells) {
										if (ci.isRegistered()) {
											if (ci instanceof CellInfoLte) {
												CellIdentityLte lteCellIdentity = ((CellInfoLte)ci).getCellIdentity();

												if (lteCellIdentity != null) {
													int pci = lteCellIdentity.getPci();
													
													// A PCI of 0 or Integer.MAX_VALUE is not stored;
													// EARFCN is read by reflection only on API level 24
													// or later and kept only if positive.
													if (pci > 0 && pci != Integer.MAX_VALUE) {
														mCurrentState.putInt("cell_location_gsm_pci", pci);
													}
													
													if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
														int arfcn = BralatroTools.callMethodThroughReflection(lteCellIdentity, "getEarfcn", Integer.MIN_VALUE, Integer.MAX_VALUE);
														if (arfcn != Integer.MAX_VALUE && arfcn > 0) {
															mCurrentState.putInt("cell_location_gsm_arfcn", arfcn);
														}
													}
												}
											}

											break;
										}
									}
								}
							}
						}

					} else {
						// Present CID in terms of RNC and CID
						mCurrentState.putInt("cell_location_gsm_cid", (cid & 0xFFFF));
						// A UMTS cell identity carries the RNC in its upper 16 bits: CID
						// 0x0012ABCD (1223629) yields cid 43981 and rnc 18; the cid > 0 check
						// above keeps the sign bit clear so the shift stays non-negative.
						mCurrentState.putInt("cell_location_gsm_rnc", (cid & 0xFFFF0000) >> 16);

						mCurrentState.putInt("cell_location_gsm_lac", gsmLocation.getLac());

						// Work out the cell technology based on the network type and CID
						if (networkType == 0 /* UNKNOWN */) {
							// If the cid is greater than 0x0000FFFF, it is safe to assume UMTS
							if (cid > 65535) { newTech = UMTS; }
							else { newTech = GSM; }
						} else if (networkType == 2 /* EDGE */ || networkType == 1 /* GPRS */) {
							newTech = GSM;
						} else {
							newTech = UMTS;
						}

						mCurrentState.putString("cell_location_type", newTech);

						newCid = cid & 0xFFFF;
						newLac = gsmLocation.getLac();

						// The PSC is fetched by reflection and kept only when the call did not
						// return Integer.MAX_VALUE, the invalid marker used throughout this class.
						if (newTech == UMTS) {
							int value = BralatroTools.callMethodThroughReflection(gsmLocation, "getPsc", 0, 512 /* UMTS_MAX_VALUE */);

							if (value != Integer.MAX_VALUE /* INVALID */) {
								mCurrentState.putInt("cell_location_gsm_psc", value);
							}
						}
						
						// From API level 24 the ARFCN (GSM) or UARFCN (WCDMA) of the first
						// registered cell is added when positive; as in the LTE branch, the loop
						// stops at the first registered entry.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								List<CellInfo> allCells = tm.getAllCellInfo();
								if (allCells != null) {
									for (CellInfo ci : allCells) {
										if (ci.isRegistered()) {
											if (ci instanceof CellInfoGsm) {
												CellIdentityGsm gsmCellIdentity = ((CellInfoGsm)ci).getCellIdentity();

												if (gsmCellIdentity != null) {
													int arfcn = BralatroTools.callMethodThroughReflection(gsmCellIdentity, "getArfcn", Integer.MIN_VALUE, Integer.MAX_VALUE);
													if (arfcn != Integer.MAX_VALUE && arfcn > 0) {
														mCurrentState.putInt("cell_location_gsm_arfcn", arfcn);
													}
												}
											} else if (ci instanceof CellInfoWcdma) {
												CellIdentityWcdma wcdmaCellIdentity = ((CellInfoWcdma)ci).getCellIdentity();

												if (wcdmaCellIdentity != null) {
													int arfcn = BralatroTools.callMethodThroughReflection(wcdmaCellIdentity, "getUarfcn", Integer.MIN_VALUE, Integer.MAX_VALUE);
													if (arfcn != Integer.MAX_VALUE && arfcn > 0) {
														mCurrentState.putInt("cell_location_gsm_arfcn", arfcn);
													}
												}
											}
											break;
										}
									}
								}
							}
						}
					}

					// The log lines are collected here but written only when a cell change is
					// detected further down.
					lines.add("onCellLocationChanged: GSM CID=" + newCid + " (" + cid + ") LAC=" + newLac + " TECH=" + newTech + " MCC=" + newMcc + " MNC=" + newMnc);

					// Neighbouring cells
					mCurrentState.remove("cell_neighbours");

					// The cell-info API is tried first; the flag stays true once it returns a
					// non-empty list, even if no unregistered cell is found, so the legacy
					// neighbour query below runs only when that API is too old, returned nothing
					// or threw.
					boolean processedNeighbourCells = false;
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								int count = 0;
								List<CellInfo> allCells = tm.getAllCellInfo();
								if (allCells != null && !allCells.isEmpty()) {
									processedNeighbourCells = true;

									NeighbouringCellList cellList = null;

									for (CellInfo ci : allCells) {
										if (!ci.isRegistered()) {
											if (cellList == null) {
												cellList = new NeighbouringCellList();
											}
											cellList.add(new NeighbouringCell(ci));
											count++;
										}
										// The count check runs after adding, so at most 11
										// unregistered cells are kept.
										if (count > 10) {
											break;
										}
									}
									if (cellList != null) {
										mCurrentState.putObject("cell_neighbours", cellList);
									}
								}
							}
						}
					} catch (Exception e) {
						BralatroTools.logException(this.getClass().getName(), e);
						mCurrentState.remove("cell_neighbours");
						processedNeighbourCells = false;
					}

					// Legacy path: every NeighboringCellInfo entry is kept without a cap and also
					// logged with its CID, LAC, type, PSC and RSSI.
					if (!processedNeighbourCells) {
						if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							List<NeighboringCellInfo> neighboringCells = tm.getNeighboringCellInfo();
							if (neighboringCells != null && !neighboringCells.isEmpty()) {
								NeighbouringCellList cellList = new NeighbouringCellList();

								int i = 0;
								for (NeighboringCellInfo cell : neighboringCells) {
									cellList.add(new NeighbouringCell(cell));

									String nCellInfo = "cid=" + cell.getCid() + " lac=" + cell.getLac() + " networkType=" + DataCollectorStrings.getNetworkTypeString(cell.getNetworkType()) + " psc=" + cell.getPsc() + " rssi=" + cell.getRssi();
									lines.add("onCellLocationChanged: neighboringCell #" + (i++) + " (" + nCellInfo + ")");
								}

								mCurrentState.putObject("cell_neighbours", cellList);
							} else {
								lines.add("onCellLocationChanged: no neighboringCell information available");
							}
						}
					}
				} else {
					lines.add("onCellLocationChanged: invalid cell (CID=" + gsmLocation.getCid() + " LAC=" + gsmLocation.getLac() + "), ignoring");
				}
			}

			boolean cellChanged = false;
			
			// Any of CID, LAC, technology, MCC or MNC differing counts as a cell change; a
			// rejected or non-GSM cell leaves all new values equal to the old ones, so nothing
			// fires.
			if (newCid != oldCid || newLac != oldLac || !newTech.equals(oldTech) || newMcc != oldMcc || newMnc != oldMnc) {

				cellChanged = true;

				mCurrentState.putLong("cell_location_time", now);

				BralatroTools.log(this.getClass().getName(), lines);

				try {
					// The snapshot is taken after the cell keys and timestamp are written so the
					// queued event describes the new cell; the queue is saved straight away, and
					// any failure here is swallowed so the notifications below still run.
					boolean addCellChangeEvents = MccServiceSettings.getCollectCellChanges(mContext);
					if (addCellChangeEvents) {
						// Queue a cell change event
						DataCollection dc = getCurrentStateSnapshot();

						// Set our own alert details
						int alertTypeCell = 9;
						int alertSubtypeCellChanged = 23;
						dc.setEventType(alertTypeCell, alertSubtypeCellChanged);

						EventQueue eq = EventQueue.getInstance(mContext);
						eq.add(mContext, dc);
						eq.saveQueue(mContext);
					}
				} catch (Exception e) {
					
				}
			}

			// Telephony is refreshed after the cell change so operator IDs and roaming match the
			// new cell before the mobile-data override is re-evaluated.
			refreshTelephonyState();

			// Three cases keep the GSM data override in step with the cell: leaving GSM clears it,
			// entering GSM during a non-idle call sets it, and an idle call clears it; each case
			// then refreshes connectivity so mobile_data keys reflect the result.
			if (mMobileDataStateOverride && !newTech.equals(GSM)) {
				mMobileDataStateOverride = false;
				refreshNetworkConnectivityState();
			} else if (!mMobileDataStateOverride && newTech.equals(GSM) && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				mMobileDataStateOverride = true;
				mMobileDataOverrideAvailability = mCurrentState.getBoolean("mobile_data_available");
				mMobileDataOverrideState = "disconnected";
				mMobileDataOverrideSubtype = "Unknown";
				refreshNetworkConnectivityState();
			} else if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && mMobileDataStateOverride) {
				mMobileDataStateOverride = false;
				refreshNetworkConnectivityState();
			}

			if (null != mListener) {
				mListener.dataCollectorChanged();
			}
			
			// The call collector receives the live mCurrentState here, unlike the other
			// notifications which receive a new DataCollection built from it.
			if (cellChanged) {
				if (null != mListener) {
					mListener.dataCollectorCellChanged();
				}
				
				if (mCallCollector != null) {
					mCallCollector.cellChanged(mCurrentState);
				}
				
				if (mMiniTracker != null) { 
					mMiniTracker.takePoint(false);
				}
			}

		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Re-reads the serving cell and telephony state before connectivity so the alert collector
	 * sees the new data state together with the cell it belongs to; the MiniTracker point and
	 * alert are sent only when the connectivity refresh returns true.
	 */
	public synchronized void callbackDataConnectionStateChanged(int state, int networkType) {
		try {
			refreshCellLocation();

			refreshTelephonyState();

			if (refreshNetworkConnectivityState()) {
				if (mMiniTracker != null) { 
					mMiniTracker.takePoint(false);
				}
				
				if (mAlertCollector != null) {
					refreshLocation();
					mAlertCollector.networkConnectionStateChanged(new DataCollection(mCurrentState));
				}
			}

			BralatroTools.log(this.getClass().getName(), "onDataConnectionStateChanged: " + DataCollectorStrings.getDataConnectionStateString(state) + " networkType:" + DataCollectorStrings.getNetworkTypeString(networkType));

			if (null != mListener) {
				mListener.dataCollectorChanged();
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Records the service state string (switched to emergency-only when the platform reports it),
	 * operator name and numeric ID, refreshes telephony, and notifies collaborators only when the
	 * service state string differs from the stored one.
	 */
	public synchronized void callbackServiceStateChanged(ServiceState serviceState) {
		try {
			
			////// Start with the old service state to check the state differences 
			String oldServiceState = mCurrentState.getString("service_state");
			
			String newServiceState = DataCollectorStrings.getServiceStateString(serviceState.getState());
			// In debug mode a configured service-state string replaces the real one, here and
			// again after the emergency-only check, so the override always wins.
			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
				newServiceState = MccServiceSettings.OVERRIDE_SERVICE_STATE;
			}
			
			mCurrentState.putString("service_state", newServiceState);
			
			String sState = "onServiceStateChanged: " + newServiceState + " operator=" + serviceState.getOperatorAlphaLong() + " operatorId=" + serviceState.getOperatorNumeric() + " isRoaming=" + serviceState.getRoaming();

			// When out of service, check whether the handset is in emergency only mode
			try {
				if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
					// isEmergencyOnly is called by reflection; if the call fails the plain
					// out-of-service state is kept and only an error is logged.
					boolean isEmergencyOnly = BralatroTools.callBooleanMethodThroughReflection(serviceState, "isEmergencyOnly");

					sState += " emergOnly=" + isEmergencyOnly;

					if (isEmergencyOnly) {
						newServiceState = DataCollectorStrings.getServiceStateString(ServiceState.STATE_EMERGENCY_ONLY);
						if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
							newServiceState = MccServiceSettings.OVERRIDE_SERVICE_STATE;
						}
						mCurrentState.putString("service_state", newServiceState);
					}
				}
			} catch (Exception e) {
				BralatroTools.logError(this.getClass().getName(), "Unable to call: ServiceState.isEmergencyOnly()");
			}

			boolean changed = false;
			
			// The comparison uses the final state string, so out_of_service becoming
			// emergency-only is reported as a change.
			if (oldServiceState == null || !oldServiceState.equals(newServiceState)) {
				changed = true;
				BralatroTools.log(this.getClass().getName(), sState);
			}

			// The long operator name is preferred; a blank one falls back to the short name, and
			// the key is removed only when both are null.
			String opName = serviceState.getOperatorAlphaLong();
			if (opName == null || opName.trim().length() == 0) {
				opName = serviceState.getOperatorAlphaShort();
			}

			if (opName == null) {
				mCurrentState.remove("service_operator_name");
			} else {
				mCurrentState.putString("service_operator_name", opName);
			}
			
			// In debug mode with both override codes positive, the ID is the decimal MCC followed
			// by the decimal MNC, for example 234 and 15 give "23415".
			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_MCC > 0 && MccServiceSettings.OVERRIDE_MNC > 0) {
				mCurrentState.putString("service_operator_id", "" + MccServiceSettings.OVERRIDE_MCC + MccServiceSettings.OVERRIDE_MNC);
			} else {
				mCurrentState.putString("service_operator_id", serviceState.getOperatorNumeric());
			}

			refreshTelephonyState();

			if (changed) {
				if (mMiniTracker != null) { 
					mMiniTracker.takePoint(false);
				}
				
				if (mAlertCollector != null) {
					refreshLocation();
					mAlertCollector.serviceStateChanged(new DataCollection(mCurrentState));
				}
				
				if (mCallCollector != null) {
					refreshLocation();
					mCallCollector.serviceStateChanged(new DataCollection(mCurrentState));
				}
				
				if (null != mListener) {
					mListener.dataCollectorChanged();
					
					if (oldServiceState == null || !oldServiceState.equals(newServiceState)) {
						mListener.dataCollectorServiceStateChanged();
					}
				}
			}
			
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Clears the per-technology signal keys, then for GSM-family readings derives a dBm value
	 * through several fallbacks, stores extra LTE or GSM quality values, and notifies the listener
	 * and MiniTracker only when signal_strength changed or became invalid; non-GSM readings just
	 * clear those keys.
	 */
	public synchronized void callbackSignalStrengthsChanged(SignalStrength signalStrength) {
		try {
			mCurrentState.remove("signal_gsm_bit_error_rate");
			mCurrentState.remove("signal_lte_cqi");
			mCurrentState.remove("signal_lte_rsrp");
			mCurrentState.remove("signal_lte_rsrq");
			mCurrentState.remove("signal_lte_rssnr");
			mCurrentState.remove("signal_gsm_ecno");

			boolean changed = false;

			if (signalStrength.isGsm()) {

				/* ASU value reported by the GSM signal strength */

				int sig = signalStrength.getGsmSignalStrength();

				mCurrentState.putInt("signal_strength_level", sig);

				int oldSignalStrength = mCurrentState.getInt("signal_strength");
				int newSignalStrength = BralatroTools.gsmSignalStrengthToDbm(sig);

				/* If the ASU conversion gives no usable value, try getDbm() instead */
				if (newSignalStrength == -1 || newSignalStrength == -113) {
					int dbm = BralatroTools.callMethodThroughReflection(signalStrength, "getDbm", -200, -30);
					if (dbm != Integer.MAX_VALUE /* INVALID */) {
						newSignalStrength = dbm;
					}
				}

				/* Get Ec/No */

				int gsmEcno = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] { "getGsmEcno" }, -1000, 1000);

				/* Get LTE values */

				int lteDbm = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] { "getLteRsrp", "getLteDbm", "getHtcLteRsrp", "getDbm" }, -150, -30);

				int lteSnr = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] { "getLteRssnr", "getLteSnr" }, -1000, 1000);
				int lteRsrq = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] { "getLteRsrq" }, -1000, 1000);
				int lteCqi = BralatroTools.callMethodsThroughReflection(signalStrength, new String[] { "getLteCqi" }, -1000, 1000);

				/* Create appropriate signal strength - differs from network type */

				TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
				int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);

				// On LTE (type 13) the RSRP replaces the GSM-derived strength and SNR, RSRQ and
				// CQI are stored; on other types only the reflected GSM Ec/No is stored.
				if (networkType == 13 /* LTE */) {
					if (lteDbm != Integer.MAX_VALUE /* INVALID */) { newSignalStrength = lteDbm; }
					if (lteSnr != Integer.MAX_VALUE /* INVALID */) { mCurrentState.putInt("signal_lte_rssnr", lteSnr); }
					if (lteRsrq != Integer.MAX_VALUE /* INVALID */) { mCurrentState.putInt("signal_lte_rsrq", lteRsrq); }
					if (lteCqi != Integer.MAX_VALUE /* INVALID */) { mCurrentState.putInt("signal_lte_cqi", lteCqi); }
				} else {
					if (gsmEcno != Integer.MAX_VALUE /* INVALID */) {
						mCurrentState.putInt("signal_gsm_ecno", gsmEcno);
					}
				}

				// A negative debug override replaces whatever strength was derived, before the
				// range checks, so a test value outside -150..-30 also exercises the bars
				// fallback.
				if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH < 0) {
					newSignalStrength = MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH;
				}

				/* Valid dBm range is between -150 dBm and -30 dBm */
				if ((newSignalStrength < -150) || (newSignalStrength > -30)) {
					// Fall back to signal bars on devices reporting an unusable signal strength
					int signalBars = BralatroTools.callMethodThroughReflection(signalStrength, "getGsmSignalBar", 0, 4);
					if (signalBars != Integer.MAX_VALUE /* INVALID */) {
						if (signalBars > 0) {
							deviceHasSamsungSignalStrengthBug = true;
						}
						mCurrentState.putInt("signal_strength_bars", signalBars);
						newSignalStrength = BralatroTools.gsmSignalBarsToDbm(signalBars, 4);
					}
				} else {
					deviceHasSamsungSignalStrengthBug = false;
				}

				// If even the fallback is out of range, strength, BER and Ec/No are removed; this
				// counts as a change only when the stored strength was non-zero.
				if (newSignalStrength > -30 || newSignalStrength < -150) {
					BralatroTools.log(this.getClass().getName(), "onSignalStrengthsChanged: invalid (" + signalStrength.toString() + ")");

					if (oldSignalStrength != 0) {
						changed = true;
					}

					mCurrentState.remove("signal_strength");
					mCurrentState.remove("signal_gsm_bit_error_rate");
					mCurrentState.remove("signal_gsm_ecno");
				} else {

					mCurrentState.putInt("signal_strength", newSignalStrength);

					int ber = signalStrength.getGsmBitErrorRate();
					// A BER of 99 means not known, so only 0 and up other than 99 are used; on
					// GPRS, EDGE and GSM (types 1, 2 and 16) it is stored as a bit error rate.
					if (ber >= 0 && ber != 99) {

						if (networkType == 1 /* GPRS */ || networkType == 2 /* EDGE */ || networkType == 16 /* GSM */) {
							mCurrentState.putInt("signal_gsm_bit_error_rate", ber);
						} else if (networkType != 13 && !mCurrentState.containsKey("signal_gsm_ecno")) {

							/* Convert values in the 8..48 range to Ec/No */
							if (ber >= 8 && ber <= 48) {
								ber = (int)Math.ceil(-24 + (ber / 2.0f));
							}

							/* Only report the value once it differs from the first value seen */
							if (mFirstEcno == Integer.MAX_VALUE /* INVALID */) {
								mCurrentState.putInt("signal_gsm_ecno", ber);
							} else if (mFirstEcno == Integer.MIN_VALUE /* UNKNOWN */) {
								mFirstEcno = ber;
							} else if (ber != mFirstEcno) {
								mFirstEcno = Integer.MAX_VALUE;
								mCurrentState.putInt("signal_gsm_ecno", ber);
							}
						}
					}

					if (oldSignalStrength != newSignalStrength) {
						changed = true;
						BralatroTools.log(this.getClass().getName(), "onSignalStrengthsChanged: " + mCurrentState.getInt("signal_strength") + " dBm (" + signalStrength.toString() + ")");
					}
				}
			}

			// dataCollectorChanged fires on every callback; the signal-specific notification and
			// tracker point follow only on a change.
			if (null != mListener) {
				mListener.dataCollectorChanged();
			}
			
			if (changed) {
				// Update to the Listeners
				if (null != mListener) {
					mListener.dataCollectorSignalStrengthChanged();
				}
				
				if (mMiniTracker != null) {
					mMiniTracker.takePoint(false);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	// LocationListener callbacks
	public synchronized void callbackLocationChanged(Location location) {
		// Applies debug overrides to the incoming fix, keeps it only if compareLocations rates it
		// better than the stored fix of the same provider, then writes both stored fixes into the
		// state and notifies collaborators; a rejected fix changes nothing.
		try {

			// In debug mode, override the location values
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				// Debug overrides modify the caller's Location object in place before it is
				// compared and stored; invalidation clears the state's location and drops the fix.
				if (MccServiceSettings.OVERRIDE_INVALIDATE_LOCATIONS) {
					mCurrentState.clearLocation();
					return;
				}
				
				if (MccServiceSettings.OVERRIDE_LAT != 0d && MccServiceSettings.OVERRIDE_LON != 0d) {
					location.setLatitude(MccServiceSettings.OVERRIDE_LAT);
					location.setLongitude(MccServiceSettings.OVERRIDE_LON);
				}
				
				if (MccServiceSettings.OVERRIDE_ACCURACY != 0f) {
					location.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);	
				}
				
				if (MccServiceSettings.OVERRIDE_AGE != 0) {
					location.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
				}
			}
			
			// Work out if this location fix is more or less desirable than the one previously handled
			// Store what is likely to be a more accurate location than the previously seen

			boolean ignoreFix = false;

			// Only the "network" provider goes to the network slot; every other provider name, not
			// just gps, is compared against and stored as the GPS fix.
			if (location.getProvider().equalsIgnoreCase("network")) {
				// compareLocations returns 1 for a null stored fix, so the first fix of each
				// provider is always accepted.
				if (compareLocations(mCurrentNetworkLocation, location) == 1) {

					mCurrentNetworkLocation = new Location(location);

				} else ignoreFix = true;
			} else {
				if (compareLocations(mCurrentGpsLocation, location) == 1) {

					mCurrentGpsLocation = new Location(location);

				} else ignoreFix = true;
			}

			if (!ignoreFix) {
				// Both stored fixes are written, GPS first and then network, so the state gets the
				// network fix last whenever both exist.
				if (mCurrentGpsLocation != null) {
					mCurrentState.setLocation(mCurrentGpsLocation, true);
				}
				
				if (mCurrentNetworkLocation != null) {
					mCurrentState.setLocation(mCurrentNetworkLocation, true);
				}

				locationUpdated(location);
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Mirrors enable or disable events for the GPS and network providers into the two enabled
	 * keys; other providers are ignored and trigger no notification.
	 */
	public synchronized void callbackLocationProviderStateChanged(String provider, boolean enabled) {
		try {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				mCurrentState.putBoolean("gps_hardware_enabled", enabled);
				if (null != mListener) {
					mListener.dataCollectorChanged();
				}
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				mCurrentState.putBoolean("network_location_enabled", enabled);
				if (null != mListener) {
					mListener.dataCollectorChanged();
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	// Battery state callbacks
	public synchronized void callbackBatteryStateChanged(int status, int level, int plugged) {		
		// Stores level, status and plug strings, a combined JSON status, feeds and saves the
		// battery monitor, and notifies the listener only when status, level or plug differs from
		// the last callback.
		try {
			mCurrentState.putInt("battery_level", level);
			mCurrentState.putString("battery_status", DataCollectorStrings.getBatteryStateString(status));
			mCurrentState.putString("battery_plugged", DataCollectorStrings.getBatteryACStatusString(plugged));

			// The JSON status combines state and source: charging on AC gives charging_ac, USB or
			// wireless both give charging_usb, any other source gives charging; FULL follows the
			// same pattern, and every other status is discharging.
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
					mCurrentState.putString("json_battery_status", "charging_ac");
				} else if (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					mCurrentState.putString("json_battery_status", "charging_usb");
				} else {
					mCurrentState.putString("json_battery_status", "charging");
				}
			} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
					mCurrentState.putString("json_battery_status", "full_ac");
				} else if (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					mCurrentState.putString("json_battery_status", "full_usb");
				} else {
					mCurrentState.putString("json_battery_status", "full");
				}
			} else {
				mCurrentState.putString("json_battery_status", "discharging");
			}
						
			if (MccServiceSettings.getBatteryMonitorEnabled()) {
				// Temperature and technology are not collected, placeholder values are used
				int temperature = 1000;
				String technology = "something";
				
				mBatteryMonitor.updateBatteryInfo(status, level, plugged, temperature, technology);
				
				try {
					// The monitor is written to the same private file the constructor restores
					// from on every battery callback; a write failure is only logged.
					FileTools.saveObjectToPrivateFile(mContext, "battery_data_monitor", mBatteryMonitor, false);
				} catch (FileNotFoundException e) {
					BralatroTools.logException(this.getClass().getName(), e);
				} catch (IOException e) {
					BralatroTools.logException(this.getClass().getName(), e);
				}
			}
						
			boolean changed = false;
			
			if (status != mCurrentBatteryState || level != mCurrentBatteryLevel || plugged != mCurrentBatteryPlugged) {
				changed = true;
				mCurrentBatteryState = status;
				mCurrentBatteryLevel = level;
				mCurrentBatteryPlugged = plugged;
				BralatroTools.log(this.getClass().getName(), "Battery State Changed: " + level + "% status=" + status + " plugged=" + plugged);
			}
			
			if (null != mListener && changed) {
				mListener.dataCollectorBatteryStateChanged();
				
				mListener.dataCollectorChanged();
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	/**
	 * Refreshes telephony before connectivity so the alert collector's DataCollection carries
	 * current operator and roaming values; notifications follow only when the connectivity refresh
	 * returns true.
	 */
	public synchronized void callBackNetworkConnectivityChanged() {
		try {
			refreshTelephonyState();
			if (refreshNetworkConnectivityState()) {
				if (null != mListener) {
					mListener.dataCollectorChanged();
				}
				if (mAlertCollector != null) {
					refreshLocation();
					mAlertCollector.networkConnectionStateChanged(new DataCollection(mCurrentState));
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	

	/**
	 * Not synchronized, unlike the other callbacks; it writes screen_on and forwards the state to
	 * the battery monitor when monitoring is enabled and a monitor exists.
	 */
	public void callbackScreenStateChanged(boolean isON) {
		try {
			mCurrentState.putBoolean("screen_on", isON);
			if (MccServiceSettings.getBatteryMonitorEnabled() && mBatteryMonitor != null) { 
				mBatteryMonitor.updateScreenState(isON);
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
		
	// Some public access methods
	public Location getLocation() {
		// Picks from the locations stored in mCurrentState, not from mCurrentGpsLocation or
		// mCurrentNetworkLocation.
		return mCurrentState.getBestLocation();
	}

	/**
	 * Return the current location of this provider.
	 * 
	 * @param provider
	 *            Allowed values include 'network' or 'gps'
	 * @return Android Location object defined using the input location
	 *         provider.
	 */
	@SuppressWarnings("deprecation")
	public Location getLocation(String provider) {
		// Any provider name other than "network", compared case-insensitively, returns the GPS
		// location.
		if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
			return mCurrentState.getNetworkLocation();	
		} else {
			return mCurrentState.getGpsLocation();			
		}	
	}

	/**
	 * Clears both the per-provider fields and the state's location, so the next fix of each
	 * provider is accepted unconditionally.
	 */
	public void clearLocation() {
		mCurrentGpsLocation = null;
		mCurrentNetworkLocation = null;
		
		mCurrentState.clearLocation();
	}

	/**
	 * @return True if the network connectivity state was refreshed
	 */
	@TargetApi(19)
	private boolean refreshNetworkConnectivityState() {		
		// Returns true on every completed pass whether or not any value changed; it returns false
		// only without ACCESS_NETWORK_STATE or on an unexpected exception, which is what callers
		// use as their notify condition.
		try {
			boolean updated = true;

			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				updated = false;
				return updated;
			}

			boolean accessWifiStateGranted = (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);

			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo =  cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// No Wi-Fi NetworkInfo means unavailable; without ACCESS_WIFI_STATE only connected or
			// disconnected is reported, and with it a disabled radio reports disabled and skips
			// the hotspot scan.
			if (wifiInfo != null) {
				mCurrentState.putBoolean("wifi_data_available", BralatroNetworkTools.isWifiEnabled(mContext));
				mCurrentState.putString("wifi_data_state", DataCollectorStrings.getNetworkInfoStateString(wifiInfo.getState()));

				if (!accessWifiStateGranted) {
					if (wifiInfo.isConnected()) {
						mCurrentState.putString("json_wifi_state", "connected");
					} else {
						mCurrentState.putString("json_wifi_state", "disconnected");
					}
				} else {
					if (BralatroNetworkTools.isWifiEnabled(mContext)) {
						if (wifiInfo.isConnected()) {
							mCurrentState.putString("json_wifi_state", "connected");
						} else {
							mCurrentState.putString("json_wifi_state", "disconnected");
						}
						
						try {
							mCurrentState.remove("json_wifi_hotspots");
							
							boolean collectHotSpots = MccServiceSettings.getCollectWifiHotspots(mContext);
							
							if (collectHotSpots && accessWifiStateGranted) {
								WifiScanList wifiScanList = new WifiScanList();
								
								WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								List<ScanResult> latestHotspots = wm.getScanResults();
								
								WifiInfo connectedInfo = wm.getConnectionInfo();
								
								String mConnectedBssid = null;
								String mConnectedSsid = null;
								
								if (connectedInfo != null) {
									mConnectedBssid = connectedInfo.getBSSID();
									mConnectedSsid = connectedInfo.getSSID();
									
									try {
										// The platform wraps an SSID in double quotes when it is
										// valid UTF-8, so "\"Home\"" becomes Home before it is
										// matched against scan results, which carry the bare SSID.
										if (mConnectedSsid != null && mConnectedSsid.startsWith("\"")) {
											mConnectedSsid = mConnectedSsid.substring(1);
										}
										
										if (mConnectedSsid != null && mConnectedSsid.endsWith("\"")) {
											mConnectedSsid = mConnectedSsid.substring(0, mConnectedSsid.length() - 1);
										}
									} catch (Exception e) { }
								}
								
								if (latestHotspots != null) {
									WifiScan connectedHotspot = null;

									// A scan entry is marked connected only when both BSSID and
									// SSID match, case-insensitively; with several matches the
									// last one wins and earlier ones are dropped rather than
									// listed.
									for (ScanResult scan : latestHotspots) {
										if (mConnectedBssid != null && mConnectedSsid != null) {
											if (scan.BSSID.equalsIgnoreCase(mConnectedBssid) && mConnectedSsid.equalsIgnoreCase(scan.SSID)) {
												connectedHotspot = new WifiScan(scan, true);
											} else {
												wifiScanList.addWifiScan(new WifiScan(scan, false));
											}										
										} else {
											wifiScanList.addWifiScan(new WifiScan(scan, false));
										}
									}
									
									if (connectedHotspot != null) {
										// Make sure it is the last one on the list in case we have to prune
										wifiScanList.addWifiScan(connectedHotspot);
									}
									
									// The key is removed beforehand, so it is absent when
									// collection is off, no scan results exist or the list is
									// empty.
									if (wifiScanList.size() > 0) {
										wifiScanList.prune(5);
										
										mCurrentState.putObject("json_wifi_hotspots", wifiScanList);
									}
								}
								
							}
							
						} catch (Exception e) { 
							BralatroTools.logException(this.getClass().getName(), e);
						}
						
					} else {
						mCurrentState.putString("json_wifi_state", "disabled");
					}
				}
			} else {
				mCurrentState.putString("json_wifi_state", "unavailable");
			}

			if (mMobileDataStateOverride || mobileInfo != null) {
				boolean mobileAvailable = mobileInfo.isAvailable();
				String mobileState = DataCollectorStrings.getNetworkInfoStateString(mobileInfo.getState());
				int networkType = mobileInfo.getSubtype();
				// Subtype 0 (unknown) or 18 (IWLAN) gives no real radio technology, so the
				// telephony network type is used for the subtype string instead.
				if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN || networkType == 18 /* NETWORK_TYPE_IWLAN */) {
					networkType = BralatroNetworkTools.getNetworkType(mContext, BralatroNetworkTools.getTelephonyManager(mContext));
				}
				String mobileSubtype = DataCollectorStrings.getNetworkTypeString(networkType);

				// The override replaces availability, state and subtype together, so mobile_data
				// keys read as the frozen values while a GSM call is active.
				if (mMobileDataStateOverride) {
					mobileAvailable = mMobileDataOverrideAvailability;
					mobileState = mMobileDataOverrideState;
					mobileSubtype = mMobileDataOverrideSubtype;
				}

				mCurrentState.putBoolean("mobile_data_available", mobileAvailable);
				mCurrentState.putString("mobile_data_state", mobileState);
				mCurrentState.putString("mobile_data_subtype", mobileSubtype);

				boolean mobileDataSettingEnabled = true;
				// Available and connected gives connected; available but not connected gives
				// disconnected_available; not available gives disconnected.
				if (mobileAvailable) {
					if (mobileState.equals("connected")) {
						mCurrentState.putString("json_mobile_data_state", "connected");
					} else if (mobileDataSettingEnabled) {
						mCurrentState.putString("json_mobile_data_state", "disconnected_available");
					} else {
						mCurrentState.putString("json_mobile_data_state", "disabled_available");
					}
				} else {
					if (mobileDataSettingEnabled) {
						mCurrentState.putString("json_mobile_data_state", "disconnected");
					} else {
						mCurrentState.putString("json_mobile_data_state", "disabled");
					}
				}
			} else {
				mCurrentState.putString("json_mobile_data_state", "unavailable");
			}

			try {
				try {
					// Below API level 17 the preferred APN row with current=1 supplies APN, MCC,
					// MNC and name; from API level 19 only the APN comes from Telephony.Carriers;
					// levels 17 and 18 query nothing, and a SecurityException skips the APN
					// silently.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), new String[] { "apn", "mcc", "mnc", "name" }, "current=1", null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									mCurrentState.putString("mobile_data_apn", cursor.getString(0));
									mCurrentState.putString("mobile_data_apn_mcc", cursor.getString(1));
									mCurrentState.putString("mobile_data_apn_mnc", cursor.getString(2));
									mCurrentState.putString("mobile_data_apn_name", cursor.getString(3));
								}
							} catch (Exception e) {
								BralatroTools.logException(this.getClass().getName(), e);
							} finally {
								cursor.close();
							}
						} else {
							mCurrentState.remove("mobile_data_apn");
							mCurrentState.remove("mobile_data_apn_name");
							mCurrentState.remove("mobile_data_apn_mcc");
							mCurrentState.remove("mobile_data_apn_mnc");
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Cursor c = mContext.getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn"), new String[] {"apn"}, null, null, null);
						if (c != null && c.moveToFirst()) {
							mCurrentState.putString("mobile_data_apn", c.getString(0));
						}
						if (c != null) {
							c.close();
						}
					}
				} catch (SecurityException e) {
					
				}
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getName(), e);
			}

			// The key is present only while Wi-Fi calling is active and removed otherwise, so
			// readers test for its presence.
			boolean wifiCallingActive = BralatroNetworkTools.isWifiCallingActive(BralatroNetworkTools.getTelephonyManager(mContext));
			if (wifiCallingActive) {
				mCurrentState.putBoolean("is_wifi_calling_active", wifiCallingActive);
			} else {
				mCurrentState.remove("is_wifi_calling_active");
			}

			return updated;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			return false;
		}
	}

	/**
	 * @return True if the telephony state was refreshed
	 */
	private boolean refreshTelephonyState() {		
		// Re-reads operator names and IDs, identity values, SIM details, network type, roaming and
		// locale into the state; returns false only when an exception escapes, otherwise true.
		try {
			TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);

			int networkType = BralatroNetworkTools.getNetworkType(mContext, tm);

			String msisdn = MccServiceSettings.getMsisdn(mContext);
			String subscriberId = MccServiceSettings.getImsi(mContext);
			String deviceId = BralatroTools.getImei(mContext);
			String serial = BralatroTools.getSimSerialNumber(mContext);
			String imei = deviceId;

			if (tm.getNetworkOperatorName() == null)
				mCurrentState.remove("network_operator_name");
			else
				mCurrentState.putString("network_operator_name", tm.getNetworkOperatorName());

			mCurrentState.putString("sim_operator_name", tm.getSimOperatorName());

			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_MCC > 0 && MccServiceSettings.OVERRIDE_MNC > 0) {
				mCurrentState.putString("network_operator_id", "" + MccServiceSettings.OVERRIDE_MCC + MccServiceSettings.OVERRIDE_MNC);
			} else {
				// Get network MCC & MNC
				String networkOperator = BralatroTools.getNetworkMccMncString(mContext);

				// The network operator ID is written only when longer than three characters, so a
				// bare MCC never overwrites a previously stored ID.
				if (networkOperator != null && networkOperator.length() > 3) {
					mCurrentState.putString("network_operator_id", networkOperator);
				}
			}

			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SIMMCC > 0 && MccServiceSettings.OVERRIDE_SIMMNC > 0) {
				mCurrentState.putString("sim_operator_id", "" + MccServiceSettings.OVERRIDE_SIMMCC + MccServiceSettings.OVERRIDE_SIMMNC);
			} else {
				// Only read the SIM operator when the SIM is ready
				if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
					// Get MCC & MNC
					String simOperator = BralatroTools.getSimMccMncString(mContext);

					if (simOperator != null && simOperator.length() >= 2) {
						if (!simOperator.equals("00000"))
							mCurrentState.putString("sim_operator_id", simOperator);
					}
				}
			}

			mCurrentState.putString("device_id", deviceId == null ? "0" : deviceId);

			// IMEI and MSISDN are rewritten only when a value is available or the key is missing,
			// so a later null never erases a known value; the first null stores "0".
			if (imei != null || !mCurrentState.containsKey("imei")) {
				mCurrentState.putString("imei", imei == null ? "0" : imei);
			}

			// Type 0 (unknown) leaves the previous network_type in place.
			if (networkType != 0) {
				mCurrentState.putString("network_type", DataCollectorStrings.getNetworkTypeString(networkType));
			}

			if (msisdn != null || !mCurrentState.containsKey("msisdn")) {
				mCurrentState.putString("msisdn", msisdn == null ? "0" : msisdn);
			}

			mCurrentState.putString("subscriber_id", subscriberId == null ? "0" : subscriberId);

			mCurrentState.putString("sim_operator_country_iso", tm.getSimCountryIso());
			mCurrentState.putString("sim_serial_number", serial == null ? "0" : serial);
			mCurrentState.putString("sim_state", DataCollectorStrings.getSimStateString(tm.getSimState()));

			// Roaming needs both IDs parsable as three-digit MCC plus MNC; if either is missing or
			// malformed, the exception is ignored and both roaming keys keep their earlier values.
			try {
				String simMccMnc = mCurrentState.getString("sim_operator_id");
				int simMcc = Integer.parseInt(simMccMnc.substring(0,3));
				int simMnc = Integer.parseInt(simMccMnc.substring(3));

				String networkMccMnc = mCurrentState.getString("network_operator_id");
				int networkMcc = Integer.parseInt(networkMccMnc.substring(0,3));
				int networkMnc = Integer.parseInt(networkMccMnc.substring(3));

				if (MccMncLookupTable.isRoaming(simMcc, simMnc, networkMcc, networkMnc)) {
					mCurrentState.putBoolean("is_roaming", true);
					mCurrentState.putBoolean("service_is_roaming", true);
				} else {
					mCurrentState.putBoolean("is_roaming", false);
					mCurrentState.putBoolean("service_is_roaming", false);
				}
			} catch (Exception e) { }

			// Finally, get and store language settings
			Locale myLocale = Locale.getDefault();
			mCurrentState.putString("device_language", myLocale.getLanguage());
			mCurrentState.putString("device_locale", myLocale.getLanguage() + "_" + myLocale.getCountry());

			return true;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			return false;
		}
	}

	/**
	 * Rebuilds the provider capability and enabled flags, adopts the platform's last known GPS and
	 * network fixes when better than those stored, and returns true if either fix was adopted.
	 */
	public boolean refreshLocationProviderState() { 
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

			// All four flags are reset to false first, then set true only for providers that
			// getProviders(false) lists, which includes disabled providers.
			mCurrentState.putBoolean("gps_hardware_enabled", false);
			mCurrentState.putBoolean("network_location_enabled", false);
			mCurrentState.putBoolean("has_gps_capability", false);
			mCurrentState.putBoolean("has_network_location_capability", false);

			List<String> providers = lm.getProviders(false);
			for (String provider : providers) {

				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					mCurrentState.putBoolean("has_gps_capability", true);

					if (lm.isProviderEnabled(provider)) {
						mCurrentState.putBoolean("gps_hardware_enabled", true);
					}
				} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
					mCurrentState.putBoolean("has_network_location_capability", true);

					if (lm.isProviderEnabled(provider)) {
						mCurrentState.putBoolean("network_location_enabled", true);
					}
				}
			}

			Location lastGpsFix = null;
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				lastGpsFix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			Location lastNetworkFix = null;
			// A last known network fix needs only coarse or fine location permission, while a GPS
			// fix needs fine permission.
			if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				lastNetworkFix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			boolean gotNewGpsFix = false;
			boolean gotNewNetworkFix = false;

			if (lastGpsFix != null) {
				// The stored fix is taken from mCurrentState through getLocation(provider), so a
				// cleared state lets any last known fix through.
				Location myLastGpsFix = getLocation(LocationManager.GPS_PROVIDER);

				if (myLastGpsFix == null || compareLocations(myLastGpsFix, lastGpsFix) == 1) {

					// In debug mode, override the location values
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						if (MccServiceSettings.OVERRIDE_LAT != 0d && MccServiceSettings.OVERRIDE_LON != 0d) {
							lastGpsFix.setLatitude(MccServiceSettings.OVERRIDE_LAT);
							lastGpsFix.setLongitude(MccServiceSettings.OVERRIDE_LON);
						}
						
						if (MccServiceSettings.OVERRIDE_ACCURACY != 0f) {
							lastGpsFix.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);	
						}
						
						if (MccServiceSettings.OVERRIDE_AGE != 0) {
							lastGpsFix.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
						}
					}

					mCurrentGpsLocation = new Location(lastGpsFix);
					gotNewGpsFix = true;

					mCurrentState.setLocation(lastGpsFix, true);
				}
			}

			if (lastNetworkFix != null) {				
				Location myLastNetworkFix = getLocation(LocationManager.NETWORK_PROVIDER);

				if (myLastNetworkFix == null || compareLocations(myLastNetworkFix, lastNetworkFix) == 1) {

					// In debug mode, override the location values
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						if (MccServiceSettings.OVERRIDE_LAT != 0d && MccServiceSettings.OVERRIDE_LON != 0d) {
							lastNetworkFix.setLatitude(MccServiceSettings.OVERRIDE_LAT);
							lastNetworkFix.setLongitude(MccServiceSettings.OVERRIDE_LON);
						}
						
						if (MccServiceSettings.OVERRIDE_ACCURACY != 0f) {
							lastNetworkFix.setAccuracy((float)MccServiceSettings.OVERRIDE_ACCURACY);	
						}
						
						if (MccServiceSettings.OVERRIDE_AGE != 0) {
							lastNetworkFix.setTime(BralatroTools.currentTimeMillis() - MccServiceSettings.OVERRIDE_AGE);
						}
					}

					mCurrentNetworkLocation = new Location(lastNetworkFix);
					gotNewNetworkFix = true;

					mCurrentState.setLocation(lastNetworkFix, true);
				}
			}

			// Debug invalidation runs after both fixes are adopted and undoes them, so the method
			// returns false and notifies nothing.
			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_INVALIDATE_LOCATIONS) {
				mCurrentState.clearLocation();
				gotNewGpsFix = false;
				gotNewNetworkFix = false;
				
				mCurrentGpsLocation = null;
				mCurrentNetworkLocation = null;
			}

			// Notify listeners of any updates
			if (gotNewGpsFix && gotNewNetworkFix) {
				if (DataCollection.compareLocations(lastGpsFix, lastNetworkFix) == 0) {
					locationUpdated(lastGpsFix);
				} else {
					locationUpdated(lastNetworkFix);
				}
			} else if (gotNewGpsFix) {
				locationUpdated(lastGpsFix);
			} else if (gotNewNetworkFix) {
				locationUpdated(lastNetworkFix);
			}

			return (gotNewGpsFix || gotNewNetworkFix);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			return false;
		}
	}
	
	/**
	 * Checks this and the other Location object and returns which one 
	 * would be more desirable to keep locally.
	 * @param myLocation Existing stored location object
	 * @param newLocation Incoming newer location object
	 * @return -1 if both are null, 0 for worse, 1 for better
	 */
	public static int compareLocations(Location myLocation, Location newLocation) {
		// Only a result of 1 replaces a stored fix; -1 for two nulls is treated by callers the
		// same as 0.
		if (myLocation == null && newLocation == null) {
			return -1;
		}

		if (myLocation == null && newLocation != null) {
			// If I have no location BUT you do, yours is better
			return 1;
		}

		if (myLocation != null && newLocation == null) {
			// If I have a location BUT you don't, yours is worse
			return 0;
		}

		int ret = -1;

		// Work out if this location fix is more desirable than the one previously stored
		long timeDiff = newLocation.getTime() - myLocation.getTime();
		// A positive accuracy difference means the new fix is less precise, since Location
		// accuracy is a radius in metres.
		float accuracyDiff = newLocation.getAccuracy() - myLocation.getAccuracy();

		// A newer fix wins if it is less than 25 m worse, or if it is more than 300000 ms (five
		// minutes) newer; for example stored 10 m and new 30 m one minute later gives 20 and wins,
		// while new 50 m gives 40 and wins only after five minutes; an older or same-time fix
		// never wins.
		if (timeDiff > 0) {
			// Our new location is newer

			if (accuracyDiff < 25) {
				// This position has accuracy no worse than 25m lower than our stored reading
				ret = 1;
			} else if (timeDiff > 300000L){
				// Accuracy is not as good as 25m but we haven't seen a position for 
				// cutoff time so let's assume we have moved
				ret = 1;
			} else {
				ret = 0;
			}
		} else {
			ret = 0;
		}

		return ret;	   
	}

	/**
	 * Fans a location update out to the alert collector, call collector, MiniTracker and listener,
	 * each only when set; the listener gets the location event before the general change event.
	 */
	private void locationUpdated(Location l) {
		if (mAlertCollector != null) {
			mAlertCollector.locationUpdated(l);
		}
		
		if (mCallCollector != null) {
			mCallCollector.locationUpdated(l);
		}
		
		if (mMiniTracker != null) {
			mMiniTracker.locationUpdated(l);
		}
		
		if (null != mListener) {
			mListener.dataCollectorLocationChanged(l);
			mListener.dataCollectorChanged();
		}
	}

	/**
	 * Refreshes app fields, location providers, connectivity and telephony in that order without
	 * notifying anyone; callers decide whether to notify.
	 */
	public void refresh() {
		// Update the app operator and version from settings
		mCurrentState.putInt("app_operator", MccServiceSettings.getAppOperator());
		mCurrentState.putString("app_version", BralatroTools.getBaseAppVersion(mContext) + "-" + MccServiceSettings.getOperatorCode());

		refreshLocationProviderState();

		refreshNetworkConnectivityState();
		
		refreshTelephonyState();
	}

	public void refreshLocation() {
		refreshLocationProviderState();
	}

	/**
	 * Not synchronized itself, but it calls the synchronized cell callback, which re-enters the
	 * lock when invoked from another callback; without coarse location permission nothing happens.
	 */
	public void refreshCellLocation() {
		TelephonyManager tm = BralatroNetworkTools.getTelephonyManager(mContext);
		
		if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Force an update
			CellLocation cl = tm.getCellLocation();

			// If debug mode is enabled,
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				// In debug mode, a positive override LAC and CID replace the real cell with a
				// GsmCellLocation built from them.
				if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
					// Override GSM cell data
					GsmCellLocation fakeLocation = new GsmCellLocation();
					fakeLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
					callbackCellLocationChanged(fakeLocation);

				} else {
					callbackCellLocationChanged(cl);
				}
			} else {
				callbackCellLocationChanged(cl);
			}
		}
	}

	/**
	 * Drops both stored fixes so the next fix of each provider is accepted; the state map's own
	 * location values remain.
	 */
	public void shutdown(Context ctx) {
		mCurrentNetworkLocation = null;
		mCurrentGpsLocation = null;
	}

	/**
	 * Adds the registration ID to the live state when one exists, then returns a new
	 * DataCollection built from that state; a registration lookup failure is ignored and the
	 * result is still returned.
	 */
	public DataCollection getCurrentStateSnapshot() {
		try {
			RegistrationManager rm = RegistrationManager.getInstance(mContext);
			RegistrationDetails regDetails = rm.getRegistrationDetails();
			if (regDetails.getRegistrationId() != null) {
				mCurrentState.putString("registration_id", regDetails.getRegistrationId());
			}
		} catch (Exception e) { }

		return new DataCollection(mCurrentState);
	}

	/**
	 * Returns the live state object itself, so changes the caller makes to it also change what
	 * every later callback and snapshot sees.
	 */
	public DataCollection getCurrentState() {
		try {
			RegistrationManager rm = RegistrationManager.getInstance(mContext);
			RegistrationDetails regDetails = rm.getRegistrationDetails();
			if (regDetails.getRegistrationId() != null) {
				mCurrentState.putString("registration_id", regDetails.getRegistrationId());
			}
		} catch (Exception e) { }

		return mCurrentState;
	}
	
	/**
	 * Scans the radio log from the newest line backwards, stopping at the last line already
	 * reported, and parses the cause from the first line containing "ondisconnect"; that line ends
	 * the scan even when it yields no cause.
	 */
	private String getLastLoggedCallDisconnectCause() {
		ArrayList<String> logLines = BralatroTools.getDeviceRadioLog();

		String causeCode = null;

		try {
			if (logLines != null) {
				for (int i = 0; i < logLines.size(); i++) {
					String s = logLines.get(logLines.size() - 1 - i);
					if (s != null) {
						s = s.toLowerCase(Locale.getDefault());

						if (s.equals(mLastCallFailureLogString)) {
							// Stop at the entry that was already handled
							break;
						} else if (s.contains("ondisconnect")) {
							int causeIndex = s.indexOf("cause");

							if (causeIndex != -1) {
								// The value starts after the first '=' following "cause" and ends
								// at the next space: "ondisconnect cause=16 extra" yields "16"; an
								// empty value becomes null.
								int equalsIndex = s.indexOf('=', causeIndex + "cause".length());

								if (equalsIndex != -1) {
									causeCode = s.substring(equalsIndex + 1).trim();

									int spaceIndex = causeCode.indexOf(' ');
									if (spaceIndex != -1) {
										causeCode = causeCode.substring(0, spaceIndex).trim();
									}

									if (causeCode.length() == 0) {
										causeCode = null;
									}
								}
							}
							
							// Only a line that produced a cause is remembered, so a later scan
							// stops there and does not report the same disconnect again.
							if (causeCode != null) {
								mLastCallFailureLogString = s;
								BralatroTools.logWarning(this.getClass().getName(), "onDisconnect: cause=" + causeCode);
							}
							
							return causeCode;
						}
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}

		return causeCode;
	}

	/**
	 * Returns null when battery monitoring was not enabled at construction or when the monitor
	 * throws.
	 */
	public DailyBatteryUsage getDailyBatteryUsage() {
		try {
			if (mBatteryMonitor != null) {
				return mBatteryMonitor.getCurrentDailyBatteryUsage();
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return null;
	}

	public BatteryMonitor getBatteryMonitor() {
		return mBatteryMonitor;
	}
	
	public MiniTracker getMiniTracker() {
		return mMiniTracker;
	}
}
