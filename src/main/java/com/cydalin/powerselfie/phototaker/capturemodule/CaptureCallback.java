package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.phototaker.preview.CameraManager;

/**
 * 拍摄逻辑回调。
 */
public interface CaptureCallback {
    /** 相机快门回调触发时执行。 */
    public void onCaptureFinished();

    /** 开始拍摄时执行。 */
    public void onShutter();

    /**
     * 拍摄完成后的图像数据回调。
     * 
     * @param data 图像数据。
     * @param camera 相机实例。
     */
    public void onPictureTaken(byte[] data, CameraManager camera);
}
