package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * 模式管理器监听器。
 */
public interface ModeChangeListener {
    /** 模式改变时执行。 */
    public void onModeChanged();
}
