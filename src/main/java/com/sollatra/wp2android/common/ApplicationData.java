package com.sollatra.wp2android.common;

/**
 * What the app-status check answers: the app's level, its site and the latest version.
 */
public class ApplicationData {
	private String level = null;
	private String siteUrl = null;
	private String latestAvailableVers = null;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getLatestAvailableVers() {
		return latestAvailableVers;
	}

	public void setLatestAvailableVers(String latestAvailableVers) {
		this.latestAvailableVers = latestAvailableVers;
	}
}
