/*
 * Holds a static catalogue of capture filters and exposes the list for the selected group. The
 * static block copies the item arrays into lists and an id-keyed SparseArray, then restores the
 * saved group id from Preferences (11000 if none is saved), which rebuilds allEffects through
 * getEffectsForGroup. Lookup, cycling and unlocking all search allEffects, which is replaced each
 * time setGroupId runs, and setGroupId also stores the new id. Each filter's boolean is read from
 * Preferences under its key when the class loads.
 */
package com.cydalin.powerselfie.phototaker.effect;

import android.util.SparseArray;

import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.util.Preferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class EffectManager {
	/**
	 * Id 0 in group 11000; every group list built by getEffectsForGroup contains it.
	 */
	private static final CaptureItem noneEffect = new CaptureItem(
			0, 11000, R.drawable.bg_normal, 0,
			"none.png", "none");

	/**
	 * Array order is list order, both for group 11001 and within each per-group list; the second
	 * argument is the group code that getEffectsForGroup's last branch matches on.
	 */
	private static final CaptureItem[] filterItems = new CaptureItem[] {
			new CaptureItem(153, 11002, R.drawable.women_crush_wednesday,
					0, "women-crush-wednesday.png",
					"women-crush-wednesday", Preferences.getBoolean(
							"women-crush-wednesday", false)),
			new CaptureItem(108, 11002, R.drawable.smooth, 0,
					"Smooth.png", "smooth", Preferences.getBoolean(
							"smooth", false)),
			new CaptureItem(69, 11002, R.drawable.indiepop, 0,
					"IndiePop.png", "indiePop", Preferences.getBoolean(
							"indiePop", false)),
			new CaptureItem(70, 11002, R.drawable.sw, 0, "SW.png",
					"sw", Preferences.getBoolean("sw", false)),
			new CaptureItem(5, 11002, R.drawable.lw, 0, "LW.png",
					"lw", Preferences.getBoolean("lw", false)),
			new CaptureItem(104, 11002, R.drawable.grizzled, 0,
					"Grizzled.png", "grizzled", Preferences.getBoolean(
							"grizzled", false)),
			new CaptureItem(74, 11003, R.drawable.caramel, 0,
					"Caramel.png", "caramel", Preferences.getBoolean(
							"caramel", false)),
			new CaptureItem(135, 11003, R.drawable.gloaming, 0,
					"gloaming.png", "gloaming", Preferences.getBoolean(
							"gloaming", true)),
			new CaptureItem(49, 11006, R.drawable.milk, 0,
					"Milk.png", "milk", Preferences.getBoolean(
							"milk", false)),
			new CaptureItem(155, 11003, R.drawable.throw_back_thursday,
					0, "throw-back-thursday.png",
					"throw-back-thursday", Preferences.getBoolean(
							"throw-back-thursday", false)),
			new CaptureItem(2197, 11006, R.drawable.autumn, 0,
					"Autumn.png", "autumn", Preferences.getBoolean(
							"autumn", false), true),
			new CaptureItem(99, 11006, R.drawable.moon, 0,
					"Moon.png", "moon", Preferences.getBoolean(
							"moon", false), true),
			new CaptureItem(95, 11006, R.drawable.classic, 0,
					"Classic.png", "classic", Preferences.getBoolean(
							"classic", false), true),
			new CaptureItem(52, 11006, R.drawable.former, 0,
					"Former.png", "former", Preferences.getBoolean(
							"former", false)),
			new CaptureItem(68, 11006, R.drawable.violet, 0,
					"Violet.png", "violet", Preferences.getBoolean(
							"violet", true)),
			new CaptureItem(73, 11006, R.drawable.violet2, 0,
					"Violet2.png", "violet2", Preferences.getBoolean(
							"violet2", false)),
			new CaptureItem(71, 11003, R.drawable.childhood, 0,
					"childhood.png", "childhood", Preferences.getBoolean(
							"childhood", false)),
			new CaptureItem(156, 11003, R.drawable.silver, 0,
					"Silver.png", "silver", Preferences.getBoolean(
							"silver", false)),
			new CaptureItem(11, 11007, R.drawable.bw, 0, "BW.png",
					"bw", Preferences.getBoolean("bw", false)),
			new CaptureItem(97, 11007, R.drawable.night, 0, "Night.png",
					"night", Preferences.getBoolean("night", false)),
			new CaptureItem(157, 11003,
					R.drawable.men_crush_monday, 0,
					"men-crush-monday.png", "men-crush-monday",
					Preferences.getBoolean("men-crush-monday", false)),
			new CaptureItem(2212, 11003, R.drawable.sky, 0, "Sky.png",
					"sky", Preferences.getBoolean("sky", false), true),
			new CaptureItem(2207, 11003, R.drawable.sunset, 0,
					"Sunset.png", "sunset", Preferences.getBoolean(
							"sunset", false), true),
			new CaptureItem(31, 11003, R.drawable.chocolate, 0,
					"chocolate.png", "chocolate", Preferences.getBoolean(
							"chocolate", false)),
			new CaptureItem(32, 11003, R.drawable.coffee, 0,
					"Coffee.png", "coffee", Preferences.getBoolean(
							"coffee", false)),
			new CaptureItem(72, 11006, R.drawable.deepblue, 0,
					"DeepBlue.png", "deepblue", Preferences.getBoolean(
							"deepblue", true)),
			new CaptureItem(12, 11007, R.drawable.ink, 0, "ink.png",
					"ink", Preferences.getBoolean("ink", false)),
			new CaptureItem(59, 11007, R.drawable.pen, 0, "Pen.png",
					"pen", Preferences.getBoolean("pen", false)),
			new CaptureItem(51, 11003, R.drawable.flash_back_friday,
					0, "flash-back-friday.png",
					"flash-back-friday", Preferences.getBoolean(
							"flash-back-friday", false)),
			new CaptureItem(2214, 11014, R.drawable.cowboy, 0,
					"Cowboy.png", "cowboy", Preferences.getBoolean(
							"cowboy", false), true),
			new CaptureItem(2211, 11014, R.drawable.wheat, 0,
					"Wheat.png", "wheat", Preferences.getBoolean(
							"wheat", false), true),
			new CaptureItem(2198, 11014, R.drawable.retro, 0,
					"Retro.png", "retro", Preferences.getBoolean(
							"retro", false), true),
			new CaptureItem(2208, 11014, R.drawable.fire, 0,
					"Fire.png", "fire", Preferences.getBoolean(
							"fire", false), true),
			new CaptureItem(2216, 11014, R.drawable.rose, 0,
					"Rose.png", "rose", Preferences.getBoolean(
							"rose", false), true),
			new CaptureItem(79, 11014, R.drawable.sunshine, 0,
					"Sunshine.png", "sunshine", Preferences.getBoolean(
							"sunshine", true)),
			new CaptureItem(134, 11003, R.drawable.countryside, 0,
					"Countryside.png", "countryside",
					Preferences.getBoolean("countryside", false)),
			new CaptureItem(50, 11006, R.drawable.b_color, 0,
					"B-Color.png", "b-color", Preferences.getBoolean(
							"b-color", false)),
			new CaptureItem(30, 11003, R.drawable.steamer, 0,
					"Steamer.png", "steamer", Preferences.getBoolean(
							"steamer", false)),
			new CaptureItem(45, 11007, R.drawable.gray, 0,
					"Gray.png", "gray", Preferences.getBoolean(
							"gray", false)),
			new CaptureItem(142, 11014, R.drawable.golden, 0,
					"Golden.png", "golden", Preferences.getBoolean(
							"golden", false)), };

	/**
	 * Groups 11012 and 11013 (the decolor and night-shot modes) have no filters of their own, so
	 * they hold only none, like 11000.
	 */
	private static final CaptureItem[] secondaryItems = new CaptureItem[] { noneEffect };

	private static final CaptureItem[] tertiaryItems = new CaptureItem[] { noneEffect };

	// Effect ids reported as unsupported by isSupported.
	private static final int[] unsupportedIds = new int[] { 1041 };

	private static final SparseArray effectsById;

	private static final ArrayList filterList;

	private static final ArrayList secondaryList;
	private static final ArrayList tertiaryList;
	private static final SparseArray cachedEffects;
	/**
	 * Not final: loadGroup replaces this list with a new one rather than changing it.
	 */
	private static ArrayList allEffects;
	private static int currentGroupId;

	static {
		effectsById = new SparseArray();
		filterList = new ArrayList();
		secondaryList = new ArrayList();
		tertiaryList = new ArrayList();
		cachedEffects = new SparseArray();
		allEffects = new ArrayList();
		// 11000 is only the fallback for when no group id is stored; initialize must run after the
		// lists above exist, because setGroupId builds from them.
		currentGroupId = 11000;
		initialize();
	}

	/**
	 * Every branch of getEffectsForGroup yields at least the none item, so the count is at least
	 * 1; getEffectAt and getDefaultId rely on index 0 existing.
	 */
	public static int currentCount() {
		return allEffects.size();
	}

	/**
	 * Gives a new list holding none when asked, or an empty one.
	 */
	private static ArrayList listWithNone(boolean withNone) {
		ArrayList arrayList = new ArrayList();
		if (withNone)
			arrayList.add(noneEffect);
		return arrayList;
	}

	/**
	 * Linear scan of unsupportedIds, so any id not listed, including unknown ones, counts as
	 * supported.
	 */
	public static boolean isSupported(int id) {
		int i = 0;
		int j = unsupportedIds.length;
		boolean result = true;
		while (i < j) {
			if (unsupportedIds[i] == id) {
				result = false;
				break;
			}
			i++;
			continue;
		}
		return result;
	}

	/**
	 * First item of the current group: none (0) for most groups, but 153 for 11001, where none is
	 * added after the filters.
	 */
	public final static int getDefaultId() {
		return ((CaptureItem) allEffects.get(0)).id;
	}

	/**
	 * Returns a fresh list on each call. Group 11001 gets every filter followed by none, and 11011
	 * gets only none. Any other unlisted id takes the last branch, which gives none plus the
	 * filters with that group code, so 11007 yields none, bw, night, ink, pen and gray, and an id
	 * matching no filter yields only none.
	 */
	public static ArrayList getEffectsForGroup(int groupId) {
		ArrayList arrayList = new ArrayList();
		if (groupId == 11001) {
			arrayList.addAll(filterList);
			arrayList.add(noneEffect);
		} else if (groupId == 11011)
			arrayList = listWithNone(true);
		else if (groupId == 11000)
			arrayList.add(noneEffect);
		else if (groupId == 11012)
			arrayList.addAll(secondaryList);
		else if (groupId == 11013)
			arrayList.addAll(tertiaryList);
		else {
			arrayList.add(noneEffect);
			Iterator iterator = filterList.iterator();
			while (iterator.hasNext()) {
				CaptureItem captureItem = (CaptureItem) iterator.next();
				if (captureItem.groupId == groupId)
					arrayList.add(captureItem);
			}
		}
		return arrayList;
	}

	/**
	 * The lists must be filled before setGroupId, since it builds allEffects from them.
	 */
	private static void initialize() {
		int i = 0;
		while (i < filterItems.length) {
			filterList.add(filterItems[i]);
			effectsById.put(filterItems[i].id, filterItems[i]);
			i++;
		}
		i = 0;

		while (i < secondaryItems.length) {
			secondaryList.add(secondaryItems[i]);
			effectsById.put(secondaryItems[i].id, secondaryItems[i]);
			i++;
		}

		i = 0;
		while (i < tertiaryItems.length) {
			tertiaryList.add(tertiaryItems[i]);
			effectsById.put(tertiaryItems[i].id, tertiaryItems[i]);
			i++;
		}
		// The stored id is read back and then written again by setGroupId.
		setGroupId(Preferences.getInt("effect_group_id",
				EffectManager.currentGroupId));
	}

	public static void setGroupId(int value) {
		currentGroupId = value;
		Preferences.putInt("effect_group_id",
				EffectManager.currentGroupId);
		loadGroup(currentGroupId);
	}

	/**
	 * Any position out of range, including negative ones, falls back to the first item.
	 */
	public static CaptureItem getEffectAt(int position) {
		if (position < 0 || position >= allEffects.size())
			return (CaptureItem)allEffects.get(0);
		return (CaptureItem) allEffects.get(position);
	}

	/**
	 * Searches only the current group, so an id from another group gives -1, as in findById and
	 * containsId.
	 */
	public static int indexOfId(int id) {
		for (int i = 0; i < allEffects.size(); i++) {
			if (((CaptureItem) allEffects.get(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	public static CaptureItem findById(int id) {
		for (int i = 0; i < allEffects.size(); i++) {
			if (((CaptureItem) allEffects.get(i)).id == id) {
				return (CaptureItem) allEffects.get(i);
			}
		}
		return null;
	}

	public final static boolean containsId(int id) {
		boolean isContains = false;
		for (int i= 0; i < allEffects.size();i++) {
			if (((CaptureItem) allEffects.get(i)).id == id) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}

	/**
	 * Wraps at the end: in [0, 11, 97], 97 gives 0. An id that isn't found is treated as index 0,
	 * so the result is the second item, or the first when the list has one item.
	 */
	public static final int getNextId(int id) {
		int i = 0;
		for (int j = 0; j < allEffects.size(); j++) {
			if (((CaptureItem) allEffects.get(j)).id == id) {
				i = j;
				break;
			}
		}
		i++;
		int j = 0;
		if (i != allEffects.size())
			j = i;
		return ((CaptureItem) allEffects.get(j)).id;
	}

	/**
	 * Wraps at the start: the first item, or an id that isn't found (i = -1), gives the last
	 * item's id.
	 */
	public static final int getPreviousId(int id) {
		int i = -1;
		for (int j = 0; j < allEffects.size(); j++) {
			if (((CaptureItem) allEffects.get(j)).id == id) {
				i = j;
				break;
			}
		}
		int j = i - 1;
		if (j < 0)
			j = allEffects.size() - 1;
		return ((CaptureItem) allEffects.get(j)).id;
	}

	/**
	 * Acts only on items in the current group: it clears the flag and saves false under the item's
	 * key, and an item already cleared is left as it is.
	 */
	public static void unlockEffect(int id) {
		int index = indexOfId(id);
		if (index != -1) {
			CaptureItem item = (CaptureItem) allEffects
					.get(index);
			if (item.newFlag) {
				item.newFlag = false;
				Preferences.putBoolean(item.prefKey, false);
			}
		}
	}

	/**
	 * Reached only through setGroupId, which has stored the id first.
	 */
	private static void loadGroup(int groupId) {
		allEffects = getEffectsForGroup(groupId);
	}
}
