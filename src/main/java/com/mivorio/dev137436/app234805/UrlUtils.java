package com.mivorio.dev137436.app234805;

import android.net.Uri;

/** Sorts and shows the links a page opens. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** A link to one of the app's own screens. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the page's WebView loads itself: http(s), the app's asset pages and about:blank. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
            return true;
        }
        return "file".equalsIgnoreCase(scheme) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    /** The link as a reader sees it: scheme lower-cased, no fragment. */
    public static String getDisplayString(Uri uri) {
        return normalize(uri).buildUpon().fragment(null).build().toString();
    }

    /** The link with its scheme lower-cased, as intents match it. */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }

    /** The link without the user name and password it may carry. */
    public static String sanitize(String url) {
        return url.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@]*@", "$1");
    }
}
