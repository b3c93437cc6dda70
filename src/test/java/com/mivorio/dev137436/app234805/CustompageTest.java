package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {

    private final ActivityController<Custompage462259> controller =
            Robolectric.buildActivity(Custompage462259.class).setup();
    private final Custompage462259 page = controller.get();

    private ShadowWebView web() {
        return shadowOf(page.webView);
    }

    private boolean open(String url) {
        return web().getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    @Test
    public void loadsItsPageAndListsTheScreensInTheDrawer() {
        assertEquals("file:///android_asset/Custompage462259/index.html", web().getLastLoadedUrl());
        ListView drawer = (ListView) page.findViewById(R.id.drawer_list);
        assertEquals(6, drawer.getAdapter().getCount());
        assertEquals("Radio One", drawer.getAdapter().getItem(0));
        assertEquals("Rate this app", drawer.getAdapter().getItem(5));
    }

    @Test
    public void drawerStoreEntryOpensTheStoreLinkElseTheWebPage() {
        ListView drawer = (ListView) page.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 5, 5);
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app234805"),
                shadowOf(page).getNextStartedActivity().getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer.performItemClick(null, 5, 5);
        assertEquals(page.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsWithTheSpinner() {
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(page.webView, "file:///x", null);
        assertTrue(MenuItemCompat.isActionViewExpanded(page.refreshItem));
        client.onPageFinished(page.webView, "file:///x");
        assertFalse(MenuItemCompat.isActionViewExpanded(page.refreshItem));
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePage() {
        web().setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void linksOfEachKind() {
        assertFalse(open("https://www.example.org/"));
        assertFalse(open("file:///android_asset/Custompage462259/about.html"));
        assertTrue(open("tel:+15550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());
        assertTrue(open("geo:0,0?q=x"));
        assertEquals(Uri.parse("geo:0,0?q=x"), shadowOf(page).getNextStartedActivity().getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("mailto:a@example.org"));
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(open("market://details?id=x"));
        assertEquals(page.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertTrue(open("ftp://example.org/f"));
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheNamedScreenWithItsPage() {
        assertTrue(open("mivorio://Custompage462259/about.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage462259.class.getName(), next.getComponent().getClassName());
        assertEquals("/about.html", next.getStringExtra("com.mivorio.dev137436.app234805.NAVIGATION_PAGE"));
        Custompage462259 about = Robolectric.buildActivity(Custompage462259.class, next).setup().get();
        assertEquals("file:///android_asset/Custompage462259/about.html", shadowOf(about.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAViewerElseTheBrowser() {
        web().getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "", "", "audio/mpeg", 10);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals("audio/mpeg", view.getType());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("browser", "Browser"));
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.mp3"));
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("browser", "Browser"), filterFor(browse));
        web().getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "", "", "audio/mpeg", 10);
        assertEquals(Uri.parse("http://127.0.0.1/a.mp3"), shadowOf(page).getNextStartedActivity().getData());
    }

    private static android.content.IntentFilter filterFor(Intent intent) {
        android.content.IntentFilter filter = new android.content.IntentFilter(intent.getAction());
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void thePageSurvivesRotation() {
        web().pushEntryToHistory("file:///android_asset/Custompage462259/about.html");
        controller.recreate();
        WebView restored = controller.get().webView;
        assertEquals("file:///android_asset/Custompage462259/about.html", shadowOf(restored).getLastLoadedUrl());
    }
}
