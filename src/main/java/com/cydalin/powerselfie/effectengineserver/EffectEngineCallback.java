/*
 * Declares one callback method through which an EffectResult is handed back.
 */
package com.cydalin.powerselfie.effectengineserver;

public interface EffectEngineCallback {
    void onResult(EffectResult effectResult);
}
