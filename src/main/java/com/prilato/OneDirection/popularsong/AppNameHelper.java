/*
 * Looks up the app's display name: a positive label resource id is read as a string, and an id of
 * 0 or less falls back to the label loaded through the PackageManager.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;

/**
 * The app's name, as its manifest label gives it.
 */
final class AppNameHelper {

    private AppNameHelper() {
    }

    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
