/*
 * Holds the decolor offset and hue and saturation ranges as plain values. A shallow clone copies
 * all six fields, because they are all primitives. equals compares all six fields exactly; null
 * gives false, and a non-EffectParams argument throws ClassCastException.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

/**
 * 效果参数。
 */
public class EffectParams implements Cloneable {
    /** 坐标X。 */
    public float offsetX = 50.0f;
    /** 坐标Y。 */
    public float offsetY = 50.0f;
    /** 色调最小值。 */
    public int hueMin = 0;
    /** 色调最大值。 */
    public int hueMax = 0;
    /** 饱和度最小值。 */
    public int satMin = 0;
    /** 饱和度最大值。 */
    public int satMax = 0;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            EffectParams param = (EffectParams) object;
            result = (param.hueMin == hueMin && param.hueMax == hueMax
                    && param.satMin == satMin && param.satMax == satMax
                    && param.offsetX == offsetX && param.offsetY == offsetY);
        }
        return result;
    }
}
