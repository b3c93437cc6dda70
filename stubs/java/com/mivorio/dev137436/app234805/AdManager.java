package com.mivorio.dev137436.app234805;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens show ads from: it shows no ad and contacts nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the layout with a content ad; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would fetch new ads for the screens that show them. */
    public static void refresh() {
    }
}
