/*
 * Sets up one device from system properties, taps one lesson, answers the reader dialog if one
 * appears, and prints every started intent and toast. The properties are lesson, viewer (generic,
 * adobe or anything else for none), maker, store and answer. The static helpers install,
 * installPinnedReader, assetOf and uriOf fake apps in the package manager and compute the expected
 * lesson URIs; LessonTest uses them too.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Starts the app in its host, Robolectric, which plays the device and the user: it sets up the
 * device from the properties, taps a lesson, answers the reader dialog and prints what the app
 * did. Not run by the plain test command; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Used both to look up the lesson string resources and as the authority in uriOf's content
     * URIs.
     */
    static final String PACKAGE = "com.qualevel.hebreo.biblico.para.principiantes";

    private MainActivity activity;

    @Test
    public void start() throws Exception {
        String lesson = System.getProperty("lesson", "Pdf53415");
        String viewer = System.getProperty("viewer", "generic");
        String maker = System.getProperty("maker", "other");
        // The maker is set before the activity is built, so the store choice sees it.
        ShadowBuild.setManufacturer(maker);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).checkActivities(true);

        // A browser is always present, so the web fallback in StoreHelper.openStore resolves.
        install(activity, "com.example.browser", null, "http", "https");
        // Installs only the store that matches the maker, so with store=no only the web links
        // resolve.
        if ("yes".equals(System.getProperty("store", "yes"))) {
            if ("Amazon".equalsIgnoreCase(maker)) {
                install(activity, "com.amazon.venezia", null, "amzn");
            } else if ("samsung".equalsIgnoreCase(maker)) {
                install(activity, "com.sec.android.app.samsungapps", null, "samsungapps");
            } else {
                install(activity, "com.android.vending", null, "market");
            }
        }
        // Any other viewer value installs no reader, which leads to the reader dialog.
        if ("generic".equals(viewer)) {
            install(activity, "com.example.viewer", "application/pdf");
        } else if ("adobe".equals(viewer)) {
            installPinnedReader(activity, lesson);
        }
        System.out.println("Device: maker " + maker + ", viewer " + viewer + ", store " + System.getProperty("store", "yes"));

        ListAdapter entries = activity.getListAdapter();
        StringBuilder first = new StringBuilder();
        // Stays -1 if the lesson is not in the list.
        int position = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (i < 5) {
                first.append(entries.getItem(i)).append(", ");
            }
            if (lesson.equals(entries.getItem(i))) {
                position = i;
            }
        }
        System.out.println("Launcher lists " + entries.getCount() + " entries: " + first + "...");
        // An unknown lesson name prints a notice and stops before any tap.
        if (position < 0) {
            System.out.println("No entry " + lesson);
            return;
        }
        System.out.println("Tap: " + lesson);
        // Tapping by position goes through onListItemClick, as a user's tap would.
        shadowOf(activity.getListView()).performItemClick(position);
        printStarted();

        // Only an AlertDialog is answered. With a viewer installed, none is shown.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) shown;
            System.out.println("Dialog: \"" + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + "\" [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
            // The answer defaults to yes, which presses the positive button.
            boolean yes = "yes".equals(System.getProperty("answer", "yes"));
            System.out.println("Answer: " + (yes ? "Yes" : "No"));
            dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the messages the click posted before checking whether the dialog still shows
            // and what it started.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Dialog showing: " + dialog.isShowing());
            printStarted();
        }
        // Reports the toast shown when the dialog could not open.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printStarted() throws Exception {
        Intent intent;
        // Drains every queued start, so a later call prints only newer ones.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Started: action " + intent.getAction() + ", data " + intent.getData()
                    + ", type " + intent.getType() + ", flags 0x" + Integer.toHexString(intent.getFlags())
                    + ", package " + intent.getPackage());
            // A content URI without the read grant is only reported. One with the grant is read
            // through the ContentResolver, as the viewer would read it.
            if ("content".equals(intent.getScheme()) && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
                System.out.println("No read grant for the content URI");
            } else if ("content".equals(intent.getScheme())) {
                try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
                    System.out.println("Read through the content URI: " + in.readAllBytes().length + " bytes");
                }
            }
        }
    }

    /** Installs an app whose activity views the given type or schemes. */
    static void install(Context context, String packageName, String type, String... schemes) throws Exception {
        // The activity is named packageName + ".View". addActivityIfNotPresent lets a package be
        // installed more than once without duplicating it.
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts carry the default category, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null type leaves a scheme-only filter, as for browsers and stores. A type with no
        // scheme matches content: and file: data, which covers the lessons' URIs.
        if (type != null) {
            filter.addDataType(type);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Installs com.adobe.reader so that it answers only the lesson's intent addressed to it. */
    static void installPinnedReader(Context context, String lesson) {
        // The intent carries the lesson's URI, the PDF type, the default category and the package
        // com.adobe.reader.
        Intent pinned = new Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(context, lesson), "application/pdf")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.adobe.reader");
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "com.adobe.reader";
        reader.activityInfo.name = "com.adobe.reader.Viewer";
        // The reader resolves only for this intent, so it must be installed again for each lesson.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pinned, reader);
    }

    /** The asset that the lesson's string resource names. */
    static String assetOf(Context context, String lesson) {
        // Reads the string resource named lesson + "_pdf". For example, Pdf53415 uses the resource
        // Pdf53415_pdf, and its value is the asset name.
        return context.getString(context.getResources().getIdentifier(lesson + "_pdf", "string", PACKAGE));
    }

    /** The content URI that the FileProvider gives the lesson's copy. */
    static Uri uriOf(Context context, String lesson) {
        return Uri.parse("content://" + PACKAGE + "/lessons/" + assetOf(context, lesson));
    }
}
