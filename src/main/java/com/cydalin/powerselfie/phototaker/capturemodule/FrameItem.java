/*
 * A plain record for one picker frame: its string resource, preference name, asset file and
 * premium flag, plus the adapter that owns it.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

final class FrameItem {
	final FrameAdapter owner;
    public int resId;
    public String assetName;
    public boolean premium;
    public String name;

    public FrameItem(FrameAdapter owner, int resId, String name, String assetName,boolean premium) {
    	this.owner = owner;
    	this.resId = resId;
    	this.name = name;
    	this.assetName = assetName;
    	this.premium = premium;
    }
}
