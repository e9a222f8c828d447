/*
 * Describes one capture effect, holding its ids, asset and preference names, and a display name
 * looked up from resources at construction. The label is resolved through the application context,
 * so items can only be built once that context exists.
 */
package com.cydalin.powerselfie.phototaker.effect;

import android.content.res.Resources;

import com.cydalin.powerselfie.PowerCamApplication;

/**
 * One capture effect of EffectManager's catalogue.
 */
public class CaptureItem {
	public final int id;
	public final int groupId;
	/** Thumbnail file under assets/effect/. */
	public final String assetName;
	/** Preference key of newFlag; also the effect's name in analytics. */
	public final String prefKey;
	public final String name;
	/** String resource with the effect's name, shown over the preview when it is chosen. */
	public final int nameResId;
	/** The effect's name under its thumbnail. */
	public final CharSequence label;
	/** A locked effect: it is unlocked by sharing a picture taken with it. */
	public boolean newFlag;
	/** Draws the "new" badge on the thumbnail. */
	public final boolean hasCornerBadge;

	public CaptureItem(int id, int groupId, int iconId, int unused, String assetName, String key) {
		this(id, groupId, iconId, unused, assetName, key, false, false);
	}

	public CaptureItem(int id, int groupId, int iconId, int unused, String assetName, String key,
			boolean newFlag) {
		this(id, groupId, iconId, unused, assetName, key, newFlag, false);
	}

	/**
	 * The name string has the same resource name as the effect's icon (R.string.smooth for
	 * R.drawable.smooth).
	 */
	public CaptureItem(int id, int groupId, int iconId, int unused, String assetName, String key,
			boolean newFlag, boolean hasCornerBadge) {
		this.id = id;
		this.groupId = groupId;
		this.assetName = assetName;
		this.prefKey = key;
		// name and prefKey always hold the same key.
		this.name = key;
		// The only mutable field, so it can change after construction.
		this.newFlag = newFlag;
		this.hasCornerBadge = hasCornerBadge;
		Resources res = PowerCamApplication.getContext().getResources();
		// Turns the icon's entry name into a string id: icon R.drawable.smooth gives "smooth",
		// then R.string.smooth in the same package. When no such string exists, getIdentifier
		// returns 0 and getText throws Resources.NotFoundException.
		this.nameResId = res.getIdentifier(res.getResourceEntryName(iconId), "string",
				res.getResourcePackageName(iconId));
		this.label = res.getText(nameResId);
	}
}
