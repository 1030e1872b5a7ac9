/*
 * Finds the activities of the app's own package that answer the launcher intent. Each one is
 * started through a fresh AudioScreenHost, its toolbar title and every item of its recycler's
 * AudioListAdapter are printed, and the host is finished before the next activity starts.
 */
package com.prilato.OneDirection.popularsong;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher would, with Robolectric as its host: every activity that the
 * manifest offers to the launcher is started (AudioScreenHost plays the system's part: binding, the
 * started services, media info for the placeholder tracks), and its title and listed tracks are
 * printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            AudioScreenHost host = new AudioScreenHost();
            // The unchecked cast holds only if the manifest names an Activity class.
            Activity screen = host.launch((Class<Activity>) Class.forName(info.activityInfo.name));
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // This prints the simple class name: lastIndexOf gives -1 for a name without a dot,
            // and adding 1 then keeps the whole name.
            System.out.println(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ": " + toolbar.getTitle());
            AudioListAdapter tracks = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            // The printed numbering starts at 1, not at the adapter's 0.
            for (int i = 0; i < tracks.getItemCount(); i++)
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i).title + ": " + tracks.getItem(i).description);
            host.finish();
        }
    }
}
