/*
 * Picks a store link by device maker and starts it, falling back to a web address. The maker
 * checks and getStoreId let callers choose the store URI, which openStore then tries first.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store helper that the lessons call when no PDF reader is installed.
 */
public class StoreHelper {

    /** True on an Amazon device, whose store takes amzn:// links. */
    public static boolean isAmazonDevice() {
        // The comparison ignores case, so "AMAZON" and "amazon" also match.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on a Samsung device, whose store takes samsungapps:// links. */
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Samsung store app's link to the given package. */
    public static String getStoreId(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /** Opens uri in the store app, or webUrl where no app handles uri. */
    public static void openStore(Context context, String uri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // Only the first start is caught. If nothing handles webUrl either, that
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
