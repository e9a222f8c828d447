/*
 * Process-wide singleton around one WeChat SDK handle, created with the application context and
 * registered under APP_ID. Sharing to a chat or to Moments builds a request with a new time-based
 * transaction. Answering a WeChat request rebuilds that request from extras and copies its
 * transaction into the response. Both paths build the same image message: the file path plus a
 * small JPEG thumbnail made by downsampling.
 */
package com.cydalin.powerselfie.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Sends photos to WeChat through the WeChat open SDK: to a chat, to Moments, or as the answer to
 * WeChat's request for a picture.
 */
public class WechatApi {
    /** The app's WeChat id (placeholder, as the other SDK keys). */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created lazily under the class lock in getInstance and never cleared, so every caller shares
     * the first handle.
     */
    private static WechatApi instance;
    private final IWXAPI api;

    private WechatApi(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public static synchronized WechatApi getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // activity that first asked for it.
            instance = new WechatApi(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the installed WeChat answers this SDK at all. */
    public boolean isApiSupported() {
        return api.getWXAppSupportAPI() >= Build.MIN_SDK_INT;
    }

    /** The installed WeChat's API level, 0 without one. */
    public int getSupportedApiLevel() {
        return api.getWXAppSupportAPI();
    }

    /** Hands an intent WeChat sent to the handler; false when it is not from WeChat. */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }

    /** Sends the photo to a chat. */
    public boolean shareImage(String path, String description) {
        return send(path, description, SendMessageToWX.Req.WXSceneSession);
    }

    /** Posts the photo to Moments. */
    public boolean shareImageToFriends(String path, String description) {
        return send(path, description, SendMessageToWX.Req.WXSceneTimeline);
    }

    /** Answers WeChat's request for a picture (its extras) with the photo. */
    public boolean sendResult(String path, Bundle extras) {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req(extras);
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        // The response carries the request's transaction so WeChat can match the answer to the
        // request it sent.
        resp.transaction = req.transaction;
        // Answers carry an empty description; only the two share paths pass one through.
        resp.message = buildMessage(path, "");
        return api.sendResp(resp);
    }

    private boolean send(String path, String description, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A new id for each send, built from the current time in milliseconds.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = buildMessage(path, description);
        req.scene = scene;
        return api.sendReq(req);
    }

    private WXMediaMessage buildMessage(String path, String description) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        WXMediaMessage message = new WXMediaMessage(image);
        message.description = description;
        // The thumbnail is null when the file can't be decoded, and the message is still built and
        // sent.
        message.thumbData = thumbnail(path);
        return message;
    }

    // A small JPEG of the photo, within the SDK's thumbnail limit; null when it can't be read.
    private static byte[] thumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header, to get the size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until both sides fit in 150 px. A 4000x3000 photo goes through 1, 2,
        // 4, 8 and 16 (250 px wide, still too big) to 32, which gives 125x93. If the header can't
        // be read, the sizes are -1 and the loop stops at 1.
        while (options.outWidth / sample > 150 || options.outHeight / sample > 150) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // The loop only makes powers of two, which the decoder applies exactly.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The pixels are freed right after compressing; only the JPEG bytes leave this method.
        bitmap.recycle();
        return out.toByteArray();
    }
}
