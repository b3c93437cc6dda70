package com.mivorio.dev137436.app234805;

import android.content.Context;

/** The app's name, as the share texts give it. */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getAppNameId gave. */
    public static String getAppName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
