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

/**
 * Displays a Pdf file, using devices already installed apps. in this case Adobe acrobat or any other pdf reader
 */

public class Pdf53514 {

    /**
     * Accepts null so the finally block can pass a stream that was never opened. Close failures
     * are only logged, so the second close still runs.
     */
    private void close(final Closeable closeable) {

        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the temporal folder
     * inside the Android private files folder (files/Pdf53514)
     */
    private boolean createActivityFolder(final Context context) {

        File folder = new File(context.getFilesDir() + File.separator + "Pdf53514");

        return folder.exists() || folder.mkdirs();
    }

    /**
     * Copies the pdf asset into a temporal file in the Android private files folder
     * It will be later opened due a FileProvider using its given file path
     *
     * @return [boolean] Was the file created
     */
    private boolean createProviderFile(final Context context, final String name, final File pdfFile) {

        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        InputStream istr = null;
        OutputStream output = null;

        try {
            istr = context.getAssets().open(name);
            output = new FileOutputStream(pdfFile);
            byte buffer[] = new byte[1024];
            int length = 0;
            // read returns -1 at the end of the asset, which stops the loop. A 2100-byte asset is
            // written as 1024, 1024 and 52 bytes.
            while ((length = istr.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // The finally block still closes both streams before true reaches the caller.
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(istr);
            close(output);
        }
        // Reached only after an IOException, such as a missing asset or an unwritable target;
        // runIntent then opens nothing.
        return false;
    }

    /**
     * Base Pdf Intent
     */
    private Intent getBasePDFIntent(final Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Adds extra flags to Base Intent
     */
    private Intent getDataAndTypePDFIntent(final Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        // The read grant lets the chosen viewer open the content URI. setFlags replaces all flags,
        // but the new intent has none yet.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Ask the PackageManager if there is any application installed on the device to view pdfs
     */
    boolean isPDFReaderInstalled(final Context context, final Uri pdfUri) {

        boolean isAtLeastOnePDFReaderInstalled = false;

        if (context != null) {

            Intent pdfIntent = getBasePDFIntent(pdfUri);

            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
            // ones startActivity can reach.
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // True as soon as one activity matches. A null context or an empty or null list gives
            // false.
            if (resInfos != null && !resInfos.isEmpty()) {
                isAtLeastOnePDFReaderInstalled = true;
            }
        }

        return isAtLeastOnePDFReaderInstalled;
    }

    /**
     * Using the PackageManager Attempts first to find Adobe Reader.
     * If not available it will ask the user if he wants to download it from Google Play or Amazon Store
     * Also considers if is a Samsung device or other device that does not contain Google Play Services
     */
    void openUsingAdobe(final Context context, final Uri pdfUri) {

        if (context != null && pdfUri != null) {

            Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);

            // Limiting the intent to this one package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which leads to the install
            // dialog.
            pdfIntent.setPackage("com.adobe.reader");

            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                /*
                 * Adobe Reader is not installed, offer to install it from the device's store
                 */
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

                    builder.setMessage("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {

                                    // The first check that holds wins; the last branch runs only
                                    // when both checks are false.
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
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // The surrounding catch covers only building and showing the dialog. The store
                    // calls run later, on click, outside it.
                    builder.create().show();
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Using the Generic PDF Reader External
     */
    void openUsingGenericViewer(final Context context, final Uri pdfUri) {

        if (context != null && pdfUri != null) {

            Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);

            try {
                // When no activity handles the intent, the fixed-package path is tried.
                // openUsingAdobe never calls back here, so this stops after one more attempt.
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                /*
                 * Try to open using Adobe pdf one last time
                 */
                openUsingAdobe(context, pdfUri);
            }
        }
    }


    public void runIntent(final Context context) {

        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf53514_pdf);

        // The resource value is both the asset path and the copied file's name. An empty value or
        // a failed folder creation stops everything.
        if (!pdfName.isEmpty() && createActivityFolder(context)) {

            File pdfFile = new File(context.getFilesDir(), pdfName);

            if (createProviderFile(context, pdfName, pdfFile)) {

                Uri pdfUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", pdfFile);

                if (isPDFReaderInstalled(context, pdfUri)) {
                    openUsingGenericViewer(context, pdfUri);
                } else {
                    openUsingAdobe(context, pdfUri);
                }

            }
        }


    }
}
