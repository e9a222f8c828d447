/*
 * Forwards each face-detection report to the owning SmileCaptureFragment's handler as
 * MSG_FACES_DETECTED, with the face count in arg1 and the face array in obj.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.os.Message;

import com.cydalin.powerselfie.phototaker.capturemodule.util.FaceListener;

class SmileResultRelay implements FaceListener {

	final SmileCaptureFragment owner;
	
	SmileResultRelay(SmileCaptureFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onFacesDetected(int faceCount, int[] data) {
		Message msg = new Message();
		msg.what = SmileCaptureFragment.MSG_FACES_DETECTED;
		msg.arg1 = faceCount;
		msg.arg2 = 0;
		msg.obj = data;
		owner.handler.sendMessage(msg);
	}

}
