/*
 * Gives every screen a shared frame of toolbar, navigation drawer and content area. onCreate calls
 * the subclass's setContentView(), which is expected to call setContentView(int); that puts
 * mivorio_activity on screen and inflates the screen's own layout into its content_frame. Only
 * then are the toolbar and drawer looked up and set up, and onDelayedAdLoad is posted to run after
 * onCreate returns. The drawer lists the classes from getParentClassNamesArray, titled by their
 * <SimpleName>_activity_title strings, and a tap opens that class. Subclasses steer all of this by
 * overriding the boolean and array hooks at the end.
 */
package com.mivorio.dev137436.app234805;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of every screen: the toolbar, the navigation drawer that lists the top-level screens
 * (R.array.activity_000_classes) and the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen is reachable from the navigation of the given style: with the
     * "material" style, a screen is reachable when the drawer lists its class.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any style other than "material", or a screen not built on this class, is never
            // reachable.
            if (!"material".equals(navigationStyle) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            // A screen is reachable only when its own class name is in its own parent list; the
            // default null list makes this false.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the toolbar and drawer views exist only once the subclass has called
        // setContentView(int), which inflates mivorio_activity.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        setUpDrawer();
        // Posting to the decor view defers the call until after onCreate returns; the isFinishing
        // check skips it when the screen has been finished in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The screen's views are all there now: the toolbar's colour is handed to it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar.getBackground();
        // Only a plain colour background yields a colour; any other drawable, and the chosen
        // colour in every case, are passed as -1.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    /** Puts the screen's layout below the toolbar, inside the drawer. */
    @Override
    public void setContentView(int layoutResID) {
        // The base layout is set anew on each call, so the screen's layout always ends up nested
        // in content_frame.
        super.setContentView(R.layout.mivorio_activity);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
    }

    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final String[] classNames = getParentClassNamesArray();
        // The drawer is locked shut when there is no class list, the parent hook is false or the
        // screen is a detail screen; drawerToggle then stays null, so menu taps go straight to the
        // superclass.
        if (classNames == null || !isParentReachable() || isDetailActivity()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // For "com.x.RadioScreen" this gives "RadioScreen" and looks up
            // RadioScreen_activity_title; a name with no dot is kept whole, since lastIndexOf
            // gives -1 and the substring starts at 0.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 when no such string exists, so the bare class name is shown
            // instead.
            titles[i] = titleId != 0 ? getString(titleId) : simpleName;
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The tapped position indexes classNames directly, since titles were built in the
                // same order.
                openScreen(classNames[position]);
            }
        });
        if (isToolbarEnabled()) {
            // The toggle is wired to the toolbar, so it is created only when the toolbar is the
            // action bar; syncState sets its icon to match the drawer's current state.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    private void openScreen(String className) {
        // Tapping the screen already shown only closes the drawer.
        if (className.equals(getClass().getName())) {
            return;
        }
        // This one entry is not started as an activity; its runIntent is called with this screen
        // instead.
        if (className.equals(Market41675.class.getName())) {
            new Market41675().runIntent(this);
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            // The array names a screen this build does not hold.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the toolbar's home button; every other item goes to the superclass.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /** The screens inflate their own menu, then hand on here; the base adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        toolbar.setTitle(resId);
    }

    /** Sets the screen's layout, with setContentView(int). */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The default false keeps the drawer locked even for a screen that returns a class list.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The default null locks the drawer and makes ParentChecker report the screen as unreachable.
     */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /** Called once the screen is up. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar's colour is known; -1 means no colour. */
    protected void onToolbarSwatchReady(int vibrantColor, int chosenColor) {
    }
}
