/*
 * Copies the PDF asset named by the string resource Pdf53516_pdf into the app's files directory
 * and opens it in an external viewer through a content URI. runIntent runs the steps in order: a
 * name check, a folder check, the asset copy, then FileProvider URI creation. Next it probes
 * PackageManager for any default PDF activity, choosing openUsingGenericViewer when one exists and
 * openUsingAdobe otherwise. The generic path itself falls back to the fixed-package path, which in
 * turn can show a store dialog. No state is kept between calls.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf53516 {
    /**
     * Every guard below exits quietly on failure; the caller gets no return value or message.
     */
    public void runIntent(final Context context) {
        String pdf = context.getApplicationContext().getResources().getString(R.string.Pdf53516_pdf);
        if (!pdf.isEmpty()) {
            // Only gates the flow. The copied PDF sits directly in getFilesDir(), not in the
            // subfolder created here.
            if (createActivityFolder(context)) {
                // Output path is getFilesDir()/<asset name>, reusing the resource value as both
                // asset key and file name.
                File pdfFile = new File(context.getFilesDir(), pdf);
                if (createProviderFile(context, pdf, pdfFile)) {
                    // Fails with IllegalArgumentException, uncaught here, unless a manifest
                    // FileProvider with this authority exposes the files directory.
                    Uri uri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", pdfFile);
                    // Checks for a viewer with a flagless intent; the grant flag is added only to
                    // the intents that are launched.
                    if (isPDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }

    /**
     * True if the per-class folder exists or mkdirs creates it; false only when it is absent and
     * creation fails.
     */
    private boolean createActivityFolder(Context context) {
        final File folder = new File(context.getFilesDir() + File.separator + "Pdf53516");
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(Context context, String pdf, File pdfFile) {
        // Drops any previous copy so the file always mirrors the current asset.
        if (pdfFile.exists()) pdfFile.delete();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(pdf);
            os = new FileOutputStream(pdfFile);
            // 1024-byte buffer: a 3000-byte asset is read as 1024, 1024 and 952 bytes; then read
            // returns -1 and the loop exits.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            // True only once the copy completes. Any IOException goes to the catch, is logged, and
            // the method returns false so runIntent stops.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path; a stream never opened is still null, and close ignores it.
            close(is);
            close(os);
        }
        return false;
    }


    /**
     * Closes if non-null and logs IOException instead of throwing, so both streams in the finally
     * block always get a close attempt.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
         }
    }

    /**
     * Built only to query PackageManager, so it omits the URI read grant.
     */
    private Intent getBasePDFIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags overwrites all flags. The read grant is what lets the target app open the
        // content URI served by FileProvider.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            final Intent intent = getBasePDFIntent(uri);
            final PackageManager pm = context.getPackageManager();
            // Restricting to MATCH_DEFAULT_ONLY matches what an implicit startActivity with
            // CATEGORY_DEFAULT can actually reach.
            List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfos == null || resInfos.isEmpty()) {
                return false;
            }
            else
            {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Pins the intent to one reader package via setPackage. When that package is missing,
     * ActivityNotFoundException leads to a cancelable yes/no dialog whose yes button opens a store
     * listing.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if ((context != null) || (uri != null)) {
            Intent i = getDataAndTypePDFIntent(uri);
            i.setPackage("com.adobe.reader");
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                try {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setMessage("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int id) {
                                    // StoreHelper's device checks run in order and the final
                                    // branch is the default; each branch gives
                                    // StoreHelper.openStore two link strings.
                                    if (StoreHelper.isAmazonDevice()) {
                                        StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreHelper.isSamsungDevice()) {
                                        String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                                        StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int id) {
                                    dialogInterface.cancel();
                                }
                            });
                    // Only shows the dialog; any store launch happens later, inside the yes
                    // listener.
                    builder.create().show();
                } catch (final ActivityNotFoundException ex) {
                    // Short toast, used when creating or showing the dialog throws
                    // ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Launches without a package, leaving the choice of app to the system. If no activity accepts
     * the intent, it retries with the fixed reader package.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if ((context != null) || (uri != null)) {
            Intent i = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }
}
