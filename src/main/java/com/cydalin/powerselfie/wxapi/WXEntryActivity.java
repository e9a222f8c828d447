/*
 * Activity that WeChat launches. onCreate passes its intent to the shared WechatApi, whose SDK
 * calls back onReq or onResp. A picture request is copied into extras and the camera screen is
 * started for a result. Any other request, any response, the camera's result, or an intent the SDK
 * does not accept finishes this activity, so it never stays open on its own.
 */
package com.cydalin.powerselfie.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydalin.powerselfie.phototaker.activity.PhotoTakerActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The entry WeChat starts: its request for a picture opens the camera screen, which answers
 * WeChat with the photo; this entry finishes when the camera screen does.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False means the SDK did not take the intent and no callback will come, so the activity
        // finishes at once.
        if (!WechatApi.getInstance(this).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof GetMessageFromWX.Req) {
            Bundle extras = new Bundle();
            // The request writes itself into the bundle, so WechatApi.sendResult can rebuild it
            // from those extras and reuse its transaction.
            req.toBundle(extras);
            startActivityForResult(new Intent(this, PhotoTakerActivity.class).putExtras(extras), 0);
        } else {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
