/*
 * Shows one web page in a toolbar activity through a WebView and sends links with special schemes
 * to other apps instead of loading them. onCreate sets up the WebView and picks the first page: an
 * asset path from the launch intent, else the saved WebView state, else a URL from a string
 * resource. PageClient.handleUrl decides, for each navigation, whether the WebView loads the URL
 * or an intent is started. geoCallback and geoOrigin carry a pending location prompt from
 * ChromeClient to the permission result or dialog. pageLoading and refreshItem keep the refresh
 * menu item expanded while a page loads.
 */
package com.mivorio.dev137436.app234805;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage462259 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker checker = new ParentChecker();

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage462259_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return checker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 marks the id as not yet looked up, and onCreate fills it in only in that case.
     */
    int appNameId = -1;
    WebView webView;

    private int pendingState = -1;

    /**
     * When true, sms and smsto links skip launchUrlIntent, and every link not caught by the
     * earlier scheme checks goes to the web-URL branch of handleUrl. This also means the
     * asset-webkit and about:blank branches are only reached when it is false.
     */
    private boolean handleInternally = true;

    /**
     * Set and cleared by PageClient. It lets onCreateOptionsMenu expand the refresh item when the
     * menu is built after a load has already started.
     */
    private boolean pageLoading = false;

    /**
     * While false, WebView geolocation is never switched on, and the prompt callback denies every
     * origin.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location result is handled here only for request code 1 with a stored prompt. Any
        // other result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean grant = false;
            // An empty result array counts as a denial, and one denied entry denies all. For
            // example, [GRANTED, DENIED] gives grant = false.
            if (grantResults.length > 0) {
                grant = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grant = false;
                        break;
                    }
                }
            }

            // The last argument false tells the WebView not to retain the decision, so the origin
            // is asked again next time.
            geoCallback.invoke(geoOrigin, grant, false);
            // Clearing the pair stops a later result with code 1 from being applied to a prompt
            // that was already answered.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (appNameId == -1)
            appNameId = AppNameHelper.getAppNameId(this);

        setToolbarTitle(R.string.Custompage462259_activity_title);

        // The CookieSyncManager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, which is built from the
        // package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to any app that can view the URL with its MIME type. If no app
        // matches, the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    // No app handles the download directly; open the link instead.
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // The value becomes null when the intent lacks the extra. The check below treats null and
        // empty the same way.
        String pageUrl = "";
        android.content.Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.mivorio.dev137436.app234805.NAVIGATION_PAGE");
        }

        if (pageUrl != null && !pageUrl.equals("")) {
            String fileUrl = "file:///android_asset/Custompage462259" + pageUrl;
            webView.loadUrl(fileUrl);
        } else if (savedInstanceState != null){
            // Saved WebView state is used only when no page was requested through the intent. It
            // pairs with saveState in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage462259_webview_content));
        }

        // Loads the content ad into the layout's ad container. onDelayedAdLoad repeats this call
        // later.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's history and page so onCreate can restore them after the activity is
        // recreated.
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        webView.saveState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Fills the same ad container again once the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The call goes through reflection, so a missing or failing method is skipped without an
        // error.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key first steps back through the WebView history. Only when there is no history
        // left does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void callWebViewMethod(String name)
    {
        // Invokes a no-argument WebView method by reflection, ignoring failures.
        if (webView != null) {
            // getMethod finds only public methods, inherited ones included, that take no
            // arguments. Every failure here is ignored.
            Class webViewClass = WebView.class;
            Method method;
            try {
                method = webViewClass.getMethod(name);
            } catch (NoSuchMethodException e) {
                return;
            }

            try {
                method.invoke(webView);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The reference is kept so PageClient can expand and collapse the refresh item as pages
        // load.
        refreshItem = menu.findItem(R.id.refresh);

        // If a load began before the menu existed, the item is expanded now to show it.
        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An expanded action view marks a load in progress. onPageFinished collapses it again.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    MenuItem refreshItem;

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads the current page. The item counts as handled even when there is no
                // WebView.
                if (webView != null)
                    webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pending location prompt. ChromeClient sets it, and it is answered by
     * onRequestPermissionsResult or by the rationale dialog.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Location is granted to the page only when both the fine and the coarse
                // permission are already held.
                boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage462259.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage462259.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // The callback is stored and the method returns without answering it. The answer
                // comes later from the permission result or the dialog.
                if (!hasPermission) {
                    // Store this state for when we get our permission callback from the user
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When no rationale is needed for either permission, the system request is
                    // shown directly. Otherwise a dialog explains the request first, and its OK
                    // button makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage462259.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage462259.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage462259.this, locationPermissions, 1);
                    } else {


                        String message = getString(R.string.location_permission_request);

                        android.content.DialogInterface.OnClickListener clickListener =
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Custompage462259.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Cancel, like dismissing the dialog, denies the
                                                // origin without retaining the decision.
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;
                                        }
                                    }
                                };
                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                };
                        android.support.v7.app.AlertDialog.Builder builder;

                        builder = new android.support.v7.app.AlertDialog.Builder(Custompage462259.this);

                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }

                    return;
                }

                // Both permissions are already held, so the origin is allowed at once without
                // retaining the decision.
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated size. For example, an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Most recent URL the client dealt with. The about:blank branch uses it to repeat that
         * navigation.
         */
        private String lastUrl = "";

        /**
         * Returns true when the activity consumed the URL, and false when the WebView should load
         * it. Checks run in order: app links, tel, sms/smsto when not handled internally, mailto,
         * geo, market, vnd.youtube, the internal branch, then the asset-webkit and about:blank
         * cases.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String strUrl = uri.toString();

            // App links are launched through IntentHelper, and a toast shows the link if that
            // fails. Either way the WebView does not load it.
            if (UrlUtils.isAppLink(uri))
            {
                if (!IntentHelper.launch(Custompage462259.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is normalized, then converted, then dialed. ACTION_DIAL only opens
                // the dialer with the number and does not place the call.
                Uri specificUri = UriUtils.convert(UrlUtils.normalize(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, specificUri, R.string.dialer_not_available);
                return true;
            }
            // Detect either sms or smsto links.
            else if (!handleInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when handleInternally is false. With it true, sms links fall
                // through to the internal branch below.
                Uri specificUri = UriUtils.convert(uri, 5432);
                launchUrlIntent(specificUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri specificUri = UriUtils.convert(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, specificUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri specificUri = UriUtils.convert(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, specificUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri specificUri = UriUtils.convert(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, specificUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri specificUri = UriUtils.convert(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, specificUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleInternally) {
                Uri mutatedUri = null;

                try
                {
                    if (UrlUtils.isWebUrl(uri))
                    {
                        lastUrl = strUrl;
                        return false;
                    }
                    
                    // resolve may throw, in which case mutatedUri stays null and the catch blocks
                    // below show the original URI.
                    mutatedUri = UriUtils.resolve(uri);
                    strUrl = mutatedUri.toString();

                    IntentHelper.openInBrowser(view.getContext(), strUrl);
                    lastUrl = strUrl;
                    return true;
                }
                catch (ActivityNotFoundException ex)
                {
                    // No intent handler
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    // The URL is still consumed, so the WebView does not try to load a scheme that
                    // no app could open.
                    lastUrl = strUrl;
                    return true;
                }
                catch (Exception ex)
				{
					// Web URLs are sanitized before being shown in the toast. For other URIs, the
					// resolved form is shown when resolution succeeded. Every path here consumes
					// the URL.
					String safeUrlString = "";
					if (UrlUtils.isWebUrl(uri))
					{
						safeUrlString = UrlUtils.sanitize(UrlUtils.getDisplayString(uri));
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, safeUrlString), Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (mutatedUri != null) {
							safeUrlString = UrlUtils.getDisplayString(mutatedUri);
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, safeUrlString), Toast.LENGTH_SHORT).show();
							lastUrl = strUrl;
							return true;
						}
						else {
							safeUrlString = UrlUtils.getDisplayString(uri);
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, safeUrlString), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = strUrl;
					return true;
				}
            } else if ("file:///android_asset/webkit/".equals(strUrl)) {
                // With internal handling off, this asset URL is loaded by the WebView.
                return false;
            } else if ("about:blank".equalsIgnoreCase(strUrl)) {
                // Here we figure out if we need to launch an external application
                // for the lastUrl that was requested, if so, then we launch it
                // instead of a blank page.

                Uri lastUri = Uri.parse(lastUrl);
                // A blank page replays the last URL. If its scheme is one of the listed external
                // schemes, the URL goes through handleUrl again, for example a mailto link reopens
                // the email app. Otherwise the WebView loads lastUrl.
                boolean shouldReload = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    shouldReload =
                            (
                                    "mivorio".equals(lastScheme) ||
                                            "tel".equals(lastScheme) ||
                                            "mailto".equals(lastScheme) ||
                                            "geo".equals(lastScheme) ||
                                            "market".equals(lastScheme) ||
                                            "vnd.youtube".equals(lastScheme) ||
                                            "sms".equals(lastScheme) ||
                                            "smsto".equals(lastScheme)
                            );
                }

                if (shouldReload) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = strUrl;
                return false;
            }
        }

        /**
         * lastUrl is set before the intent starts so that about:blank can replay it. Any exception
         * shows the given message, unless the id is 0, and returns false. The callers in handleUrl
         * return true in either case.
         */
        private boolean launchIntent(String action, Uri uri, int invalidMessageResid) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (invalidMessageResid != 0) {
                    Toast.makeText(getApplicationContext(), invalidMessageResid, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Works like launchIntent, but the intent comes from IntentHelper.createIntent for the
         * given scheme, and a fixed message is shown on failure.
         */
        private boolean launchUrlIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to it.
            if (strUrl == null || strUrl.equals("")) {
                lastUrl = strUrl;
                return true;
            }
            return handleUrl(view, Uri.parse(strUrl));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On Android N and later this overload is used, and it passes the request's Uri to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag before updating the menu lets a menu built later during this load
            // still expand the refresh item.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item if the menu exists, and writes
            // cookies to storage.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests are not intercepted. The default handling loads them from the network.
            return super.shouldInterceptRequest(view, url);
        }
    }
}
