package com.cydalin.powerselfie.phototaker.share;

/**
 * A screen that signs a social network in through ShareTarget.share and is told the result.
 */
public interface ShareContent {
    /**
     * @param code the target's code (its position in ShareConstants.names)
     */
    void onAuthorizeResult(int code, boolean success);
}
