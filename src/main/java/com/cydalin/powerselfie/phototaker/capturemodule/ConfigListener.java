package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * 配置监听器。
 */
public interface ConfigListener {
    /**
     * 配置发生变化时执行。
     * 
     * @param type 类型。
     * @param data 数据。
     */
    public void onConfigUpdated(String type, Object data);
}
