package com.cydalin.powerselfie.effectengineserver;

/**
 * What the effect engine hands its callback when a job ends.
 */
public class EffectResult {
}
