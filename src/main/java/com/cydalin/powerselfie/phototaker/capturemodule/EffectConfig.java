/*
 * Holds the current effect type id, saved under "effect_type_id", plus the live-effect flag and a
 * copy of the effect parameters. Changes go to ConfigListeners through the inherited
 * notifyConfigUpdated, which runs on a new thread.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.powerselfie.util.Preferences;
import com.cydalin.powerselfie.effectengineserver.EffectCategory;

/**
 * 效果参数。
 */
public class EffectConfig extends EventDispatcher {
    /** 效果类别ID。 */
    protected int effectTypeId;
    /** 是否启用实时效果。 */
    protected boolean liveEffect;
    /** 效果配置。 */
    protected int aspectId;
    /** 效果参数 */
    protected EffectParams params;

    /**
     * Reads the saved id (153 when nothing is saved) and writes it back, so the preference exists
     * afterwards. aspectId stays 0 and params stays null.
     */
    public EffectConfig() {
        effectTypeId = Preferences.getInt("effect_type_id",
                153);
        Preferences.putInt("effect_type_id", effectTypeId);
        liveEffect = Preferences.getBoolean("live_effect", true);
        Preferences.putInt("effect_type_id", effectTypeId);
    }

    /**
     * 构造函数。
     * 
     * @param effectIdIn 特效类别ID。
     * @param savePreference 是否保存效果类别ID到配置。
     */
    public EffectConfig(int effectIdIn, boolean savePreference) {
        // An id that EffectCategory rejects falls back to the saved id, or to 153 when none is
        // saved.
        if (EffectCategory.isValidId(effectIdIn)) {
            effectTypeId = effectIdIn;
        } else {
            effectTypeId = Preferences.getInt("effect_type_id",
                    153);
        }
        if (savePreference) {
            Preferences.putInt("effect_type_id", effectTypeId);
        }
        aspectId = 0;
    }

    /**
     * 设置效果类别ID。
     * 
     * @param effectIdIn 效果id。
     */
    public void setEffectTypeId(int effectIdIn) {
        // Setting the same id again neither writes the preference nor notifies listeners.
        if (effectTypeId != effectIdIn) {
            effectTypeId = effectIdIn;
            Preferences.putInt("effect_type_id", effectTypeId);
            notifyConfigUpdated("EFFECT_ID", Integer.valueOf(effectTypeId));
        }
    }

    /**
     * 获取效果类别ID。
     * 
     * @return 效果类别ID。
     */
    public int getEffectTypeId() {
        return effectTypeId;
    }

    /**
     * 设置效果参数。
     * 
     * @param params 效果参数。
     */
    public void setParams(EffectParams params) {
        // params must be non-null: whether or not a copy is already held, a null argument reaches
        // params.clone() and throws. The stored object is a copy, so later changes by the caller
        // do not affect it.
        if (this.params == null || !this.params.equals(params)) {
            try {
                this.params = (EffectParams) params.clone();
            } catch (CloneNotSupportedException e) {
            }
            notifyConfigUpdated("DECOLOR_PARAM", this.params);
        }
    }

    /** 以 ASPECT_ID 通知监听器当前效果类别ID。 */
    public void notifyAspectChanged() {
        // The event carries the effect type id, not aspectId.
        notifyConfigUpdated("ASPECT_ID", Integer.valueOf(effectTypeId));
    }
}
