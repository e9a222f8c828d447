// Stand-in for an unnamed third-party SDK (com.thirdparty.sdk.SdkAgent, a placeholder package the code names
// inline), which no registry serves. Plain local behaviour: it logs the context it is given.
package com.thirdparty.sdk;

import android.content.Context;
import android.util.Log;

public class SdkAgent {

    public static void init(Context c) {
        Log.d("SdkAgent", "init " + c.getClass().getSimpleName());
    }
}
