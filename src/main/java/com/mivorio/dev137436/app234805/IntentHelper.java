package com.mivorio.dev137436.app234805;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Starts other apps and the app's own screens for links and store pages. */
public final class IntentHelper {

    /** The store this build is published in: "google", "amazon" or "alternative". */
    private static final String STORE = "google";

    private static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev137436.app234805.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        start(context, intent);
    }

    /**
     * Opens an app link, mivorio://ScreenName/page: the screen of that name, given the page as
     * its NAVIGATION_PAGE extra. False when the app has no such screen.
     */
    public static boolean launch(Activity activity, Uri uri) {
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            Intent intent = new Intent(activity, screen);
            if (uri.getPath() != null && uri.getPath().length() > 0) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a message to an sms: or smsto: address. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternativeStore() {
        return "alternative".equals(STORE);
    }

    /** The package named by the sublink's id parameter, "" when it names none. */
    public static String extractAmazonAppId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The alternative store's page for the sublink; this build has no alternative store. */
    public static String getAlternativeStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the primary link in the app that takes it, else the fallback in a browser. */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, fallbackUrl);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
