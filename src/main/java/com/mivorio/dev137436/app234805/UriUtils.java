package com.mivorio.dev137436.app234805;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links a page opens into the form the receiving app takes. */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The link as the app that takes it reads it: the scheme lower-cased. The flags name the kind
     * of app the link goes to; every kind takes the same form.
     */
    public static Uri convert(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /** The link an intent: URI stands for, or the link itself. */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data != null) {
                return data;
            }
        }
        return uri.normalizeScheme();
    }
}
