// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.CustomPushNotificationBuilder, which no
// registry serves. Plain local behaviour: it takes the layout, ids, flags and icons it is given; no notification is
// built here.
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId, int textId) {
    }

    public void setNotificationFlags(int flags) {
    }

    public void setNotificationDefaults(int defaults) {
    }

    public void setStatusbarIcon(int icon) {
    }

    public void setLayoutDrawable(int drawable) {
    }
}
