/*
 * Runs the launcher screen once under Robolectric and reports what it shows. The test method keeps
 * the station server up around the private start, which finds the launcher activity through the
 * package manager, starts it, lets RadioHost run the services it started, and lays the window out
 * at 480 by 800 pixels. The result is then printed as the visible texts, the drawer entries and
 * the station list, and drawn to a PNG file.
 */
package com.mivorio.dev137436.app234805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, run by the README's command: starts the stand-in station server, then the
 * launcher activity that the manifest names, prints what the screen shows (with its station list)
 * and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stand-in station server (stubs/server) that the station lists point at.
        StationServer station = RadioHost.startStation();
        // The finally stops the server and frees port 8370 even when starting the screen throws.
        try {
            start(new RadioHost());
        } finally {
            station.stop();
        }
    }

    private void start(RadioHost host) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first activity that answers the launcher intent is used; with none, get(0) throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the launch intent explicit for the activity the search found, and
        // setup takes it through create, start and resume to visible.
        Activity activity = Robolectric.buildActivity(screen, launch.setClassName(launch.getPackage(), name)).setup().get();
        // Work the screen posted while starting runs first, so the services it asks for are queued
        // before host.run collects them.
        ShadowLooper.idleMainLooper();
        // Robolectric runs no service by itself: the host runs what the screen started.
        host.run();

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 window whatever the default display is, and layout must
        // follow before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Started " + name);
        print(root, "");
        View recycler = activity.findViewById(R.id.recycler);
        // A screen without this recycler, or whose adapter is not a PlaylistAdapter, prints no
        // station list.
        if (recycler instanceof RecyclerView && ((RecyclerView) recycler).getAdapter() instanceof PlaylistAdapter) {
            PlaylistAdapter stations = (PlaylistAdapter) ((RecyclerView) recycler).getAdapter();
            System.out.println("Stations:");
            for (int i = 0; i < stations.getItemCount(); i++) {
                AudioItem item = stations.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description + " (" + item.uri + ")");
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
        // This is null unless the screen started another activity while it was set up.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started next: " + next);
        }
    }

    private static void print(View view, String indent) {
        // The drawer is checked before visibility, so a closed drawer still lists its entries, and
        // its own subtree is not walked.
        if (view.getId() == R.id.drawer_panel) {
            ListView list = (ListView) view.findViewById(R.id.drawer_list);
            System.out.println(indent + "Drawer:");
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "  - " + list.getAdapter().getItem(i));
            }
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The indent never grows, so all texts print flush with the caller's indent and only
        // drawer items get two more spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
