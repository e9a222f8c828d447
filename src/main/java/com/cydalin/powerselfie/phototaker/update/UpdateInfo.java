/*
 * A plain holder with public fields and no checks; fetch sets every field, and versionCode alone
 * decides whether an update is offered.
 */
package com.cydalin.powerselfie.phototaker.update;

/**
 * What the update server says about the newest version. UpdateChecker fills it from the version
 * file and posts it with message 4128; the message dialog shows content.
 */
public class UpdateInfo {
	public int versionCode;
	public String versionName;
	public String content;
	public String url;
}
