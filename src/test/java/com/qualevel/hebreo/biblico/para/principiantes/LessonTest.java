/*
 * Drives every listed lesson through MainActivity.open on a Robolectric device and checks what the
 * app does. Each test installs a different set of fake apps: a generic PDF viewer, a pinned
 * reader, nothing at all, or browsers and stores. It then checks the started intent, the dialog,
 * or the toast. The helpers from Start set up the fake package manager and compute the expected
 * asset names and content URIs. Every test begins from a freshly set-up launcher.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import static com.qualevel.hebreo.biblico.para.principiantes.Start.assetOf;
import static com.qualevel.hebreo.biblico.para.principiantes.Start.install;
import static com.qualevel.hebreo.biblico.para.principiantes.Start.installPinnedReader;
import static com.qualevel.hebreo.biblico.para.principiantes.Start.uriOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the lessons as the launcher does, on a device that Robolectric plays.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /**
     * Rebuilt before each test, so no started intents or dialogs carry over between tests.
     */
    private MainActivity activity;

    @Before
    public void startLauncher() throws Exception {
        // FileProvider caches its roots for the process, and each test has a new files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it must be made accessible, and it is read with a
        // null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() runs the activity through create, start and resume, so the list adapter exists
        // before any test reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As on a device, an intent that nothing resolves throws ActivityNotFoundException.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void launcherListsEveryLessonAndTapOpensIt() throws Exception {
        install(activity, "com.example.viewer", "application/pdf");
        // 37 lessons up to Pdf53451 plus 55 from Pdf53464 make 92, so the last index is 91.
        assertEquals(92, activity.getListAdapter().getCount());
        assertEquals("Pdf53415", activity.getListAdapter().getItem(0));
        assertEquals("Pdf53518", activity.getListAdapter().getItem(91));
        // Position 1 is the second entry, Pdf53416.
        shadowOf(activity.getListView()).performItemClick(1);
        assertEquals(uriOf(activity, "Pdf53416"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void everyLessonOpensInViewerThatReadsItsBytes() throws Exception {
        install(activity, "com.example.viewer", "application/pdf");
        for (String lesson : lessons()) {
            // A stale, longer copy from an earlier run must be replaced, not reused.
            try (FileOutputStream stale = new FileOutputStream(new File(activity.getFilesDir(), assetOf(activity, lesson)))) {
                // This writes 4096 zero bytes. If the app reused this file, the byte comparison
                // below would see these trailing zeros and fail.
                stale.write(new byte[4096]);
            }
            MainActivity.open(activity, lesson);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(lesson, Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(lesson, "application/pdf", viewer.getType());
            assertEquals(lesson, uriOf(activity, lesson), viewer.getData());
            // This is an exact match, so no flag other than the read grant may be set.
            assertEquals(lesson, Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
            // A null package means the intent is implicit and resolves to the installed generic
            // viewer.
            assertNull(lesson, viewer.getPackage());
            // The bytes served through the content URI must equal the bundled asset's bytes.
            assertArrayEquals(lesson, read(activity.getAssets().open(assetOf(activity, lesson))),
                    read(activity.getContentResolver().openInputStream(viewer.getData())));
            // After opening, a directory named after the lesson must exist under the files
            // directory.
            assertTrue(lesson, new File(activity.getFilesDir(), lesson).isDirectory());
        }
    }

    @Test
    public void withoutGenericViewerTheIntentIsPinnedToTheReader() {
        for (String lesson : lessons()) {
            // The reader is registered per lesson, because it answers only the intent that carries
            // that lesson's URI.
            installPinnedReader(activity, lesson);
            MainActivity.open(activity, lesson);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(lesson, "com.adobe.reader", started.getPackage());
            assertEquals(lesson, uriOf(activity, lesson), started.getData());
            assertEquals(lesson, "application/pdf", started.getType());
            // The reader can only open the app's private copy with the read grant.
            assertEquals(lesson, Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
        }
        // No lesson fell back to the reader dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoReaderEveryLessonAsksAndNoCancels() {
        for (String lesson : lessons()) {
            MainActivity.open(activity, lesson);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(lesson, dialog.isShowing());
            assertEquals(lesson, "Adobe Reader", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(lesson, activity.getString(android.R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(lesson, activity.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertTrue(lesson, shadowOf(dialog).isCancelable());
            // A one-element array, because the anonymous listener can only capture effectively
            // final locals yet must record the cancel.
            final boolean[] cancelled = {false};
            // The listener is set after the dialog is shown, so it only sees the cancel that the
            // No button causes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancelled[0] = true;
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the main-thread messages that the click posted, so the cancel and dismiss have
            // happened before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            // No must cancel the dialog, not merely dismiss it.
            assertTrue(lesson, cancelled[0]);
            assertFalse(lesson, dialog.isShowing());
            // Answering No starts nothing.
            assertNull(lesson, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void yesOpensTheStoreOfTheDeviceOrElseItsWebPage() throws Exception {
        // Each row holds a maker, its store link, then its web link. "Google" stands for every
        // maker that is neither Amazon nor samsung.
        String[][] devices = {
                {"Amazon", "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader"},
                {"samsung", "samsungapps://ProductDetail/com.adobe.reader", "http://www.samsungapps.com/topApps/search.as?q=PDF"},
                {"Google", "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader"}};
        // Only http and https are handled at first, so every store link fails and the web link in
        // column 2 is expected.
        install(activity, "com.example.browser", null, "http", "https");
        for (String lesson : lessons()) {
            for (String[] device : devices) {
                assertEquals(lesson, device[2], pressYes(lesson, device[0]));
            }
        }
        // Once the store schemes resolve, the store link in column 1 is expected for all 92 × 3
        // cases.
        install(activity, "com.amazon.venezia", null, "amzn");
        install(activity, "com.sec.android.app.samsungapps", null, "samsungapps");
        install(activity, "com.android.vending", null, "market");
        for (String lesson : lessons()) {
            for (String[] device : devices) {
                assertEquals(lesson, device[1], pressYes(lesson, device[0]));
            }
        }
    }

    @Test
    public void dialogThatCannotOpenShowsMarketNotInstalled() {
        // Asking this context for the window service throws, so no dialog can be shown. Each
        // lesson must show the market_not_installed toast instead.
        Context noWindow = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                if (Context.WINDOW_SERVICE.equals(name)) {
                    throw new ActivityNotFoundException();
                }
                return super.getSystemService(name);
            }
        };
        int shown = 0;
        for (String lesson : lessons()) {
            MainActivity.open(noWindow, lesson);
            // The toast count must grow by exactly one per lesson: 1, 2, and so on up to 92.
            assertEquals(lesson, ++shown, ShadowToast.shownToastCount());
            assertEquals(lesson, activity.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
        }
        // The failed dialog must never be recorded as shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyOrMissingAssetNameOpensNothing() throws Exception {
        install(activity, "com.example.viewer", "application/pdf");
        // A name read from resources is a new String, not the interned literal "".
        for (String name : new String[] {new String(""), "missing.pdf"}) {
            for (String lesson : lessons()) {
                // Both an empty name and a name that is not an asset must start nothing. A generic
                // viewer is installed, so a started intent would be seen.
                MainActivity.open(withAssetName(name), lesson);
                assertNull(lesson, shadowOf(activity).getNextStartedActivity());
            }
        }
        // Neither case falls back to the reader dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private List<String> lessons() {
        List<String> lessons = new ArrayList<>();
        // The lessons are taken from the launcher's adapter, so the tests cover exactly what the
        // list shows.
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            lessons.add((String) activity.getListAdapter().getItem(i));
        }
        return lessons;
    }

    private String pressYes(String lesson, String maker) {
        ShadowBuild.setManufacturer(maker);
        MainActivity.open(activity, lesson);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only the start
        // that this press caused.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Wrapping the stream in try-with-resources closes it even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The activity, with the lessons' asset names read as the given one. */
    private Context withAssetName(final String name) {
        Resources real = activity.getResources();
        // Every getString(int) returns name, whatever the id.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return name;
            }
        };
        // Only lookups made through getApplicationContext() see the replaced resources.
        final Context application = new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The returned wrapper's own getResources() still gives the activity's real resources.
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        };
    }
}
