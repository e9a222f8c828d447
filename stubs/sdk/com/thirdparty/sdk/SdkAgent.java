// Stand-in for an unnamed third-party SDK (com.thirdparty.sdk.SdkAgent, a placeholder package the code names
// inline), which no registry serves. Plain local behaviour: it keeps the context it is given and logs it.
package com.thirdparty.sdk;

import android.content.Context;
import android.util.Log;

public class SdkAgent {
    public static Context context;

    public static void init(Context c) {
        context = c;
        Log.d("SdkAgent", "init " + c.getClass().getSimpleName());
    }
}
