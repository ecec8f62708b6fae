/*
 * Holds one update-check result: a dotted version string plus the URL, title, message and two
 * button labels to show. It also compares that version against a version string the caller passes
 * in. parseVersion splits the string into three integers that the getters and both comparison
 * methods read, and it re-parses on every call instead of caching. No code in this class reads the
 * action and extra-key constants.
 */
package com.bralatro.mcc.api;

import java.io.Serializable;

public class VersionCheck implements Serializable {
	
	private static final long serialVersionUID = -3045733348199848389L;
	private String version = null;
	private String url = null;
	private String title = null;
	private String message = null;
	private String yesButtonLabel = null;
	private String noButtonLabel = null;
	
	public static final String UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.UPDATE_AVAILABLE_ACTION";
	public static final String NO_UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.NO_UPDATE_AVAILABLE_ACTION";
    public static final String UPDATE_NOTIFICATION_ID = "notification_id";
    public static final String UPDATE_EXTRA = "update_extra";

	
	public VersionCheck() {
		super();
	}
	
	public VersionCheck(String version) {
		super();
		setVersion(version);
	}
	
	public int getMajorVersion() {
		return parseVersion(version)[0];
	}
	public int getMinorVersion() {
		return parseVersion(version)[1];
	}
	public int getRevisionVersion() {
		return parseVersion(version)[2];
	}

	/**
	 * Returns {major, minor, revision}, with each part 0 unless it parsed. Parsing stops at the
	 * first failure but keeps the parts already read. For example, "1.2" yields {1,2,0} because
	 * versions[2] throws, "x.5.1" yields {0,0,0}, and a null version yields {0,0,0} because split
	 * throws.
	 */
	private int[] parseVersion(String version) {
		int[] parsedVersions = new int[3];
		parsedVersions[2] = 0;
		parsedVersions[1] = 0;
		parsedVersions[0] = 0;
		try {
			String[] versions = version.split("\\.");
			parsedVersions[0] = Integer.parseInt(versions[0]);
			parsedVersions[1] = Integer.parseInt(versions[1]);
			parsedVersions[2] = Integer.parseInt(versions[2]);
		} catch (Exception e) {
		}
		return parsedVersions;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public String getYesButtonLabel() {
		return yesButtonLabel;
	}

	public void setYesButtonLabel(String yesButtonLabel) {
		this.yesButtonLabel = yesButtonLabel;
	}

	public String getNoButtonLabel() {
		return noButtonLabel;
	}

	public void setNoButtonLabel(String noButtonLabel) {
		this.noButtonLabel = noButtonLabel;
	}

	public String toString() {
		String s = "Version:" + version + " URL:" + url + "\nTitle:" + title + " Message:" + message + " YesButton:" + yesButtonLabel + " NoButton:" + noButtonLabel;
		return "" + s;
	}

	/**
	 * Compares this object's version with currentVersion part by part, most significant first, and
	 * returns true only if this one is strictly greater. For example, "2.1.0" against "2.0.9" is
	 * true through the minor part, while equal strings give false. Unparseable parts count as 0,
	 * so a null on either side compares as 0.0.0.
	 */
	public boolean isNewer(String currentVersion) {
		try {
			int majorVersion = getMajorVersion();
			int minorVersion = getMinorVersion();
			int subVersion = getRevisionVersion();
			int[] currentVersions = parseVersion(currentVersion);
			if ( (majorVersion > currentVersions[0]) ||
					(currentVersions[0] == majorVersion && minorVersion > currentVersions[1]) ||
					(currentVersions[0] == majorVersion && currentVersions[1] == minorVersion && subVersion > currentVersions[2]) ) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same comparison as isNewer, plus one clause for all three parts being equal. So "1.2"
	 * against "1.2.0" returns true, because the missing revision parses as 0.
	 */
	public boolean isNewerOrEqual(String currentVersion) {
		try {
			int majorVersion = getMajorVersion();
			int minorVersion = getMinorVersion();
			int subVersion = getRevisionVersion();
			int[] currentVersions = parseVersion(currentVersion);
			if ( 	(majorVersion > currentVersions[0]) ||
					(currentVersions[0] == majorVersion && minorVersion > currentVersions[1]) || 
					(currentVersions[0] == majorVersion && currentVersions[1] == minorVersion && subVersion > currentVersions[2]) ||
					(currentVersions[0] == majorVersion && currentVersions[1] == minorVersion && currentVersions[2] == subVersion) ) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

}
