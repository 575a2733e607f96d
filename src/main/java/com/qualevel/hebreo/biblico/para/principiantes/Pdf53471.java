/*
 * Opens a PDF bundled in the app's assets with an external viewer. runIntent reads the asset name
 * from a string resource and copies that asset into the app's internal files directory. It then
 * turns the copy into a content URI through FileProvider and asks the package manager whether any
 * activity can view a PDF. If one can, the unrestricted view intent is sent. Otherwise, or if that
 * launch fails, openUsingAdobe targets one fixed viewer package and, when that is absent, shows a
 * dialog whose yes button hands store links to StoreHelper. No state is kept between calls, and
 * each run copies the file again.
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

public class Pdf53471 {

    /**
     * Does nothing for null and swallows any IOException, so the finally block in
     * createProviderFile still closes the second stream when closing the first one fails.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        // The folder is named after this class under getFilesDir(). runIntent continues only if it
        // already exists or mkdirs() succeeds, though the PDF itself is written directly to
        // getFilesDir().
        File folder = new File(context.getFilesDir() + File.separator + "Pdf53471");
        return folder.exists() || folder.mkdirs();
    }

    // Copies the bundled asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String filePdf, File fileToCopy) {
        // Removes any earlier copy so the file holds only this run's bytes; the result of delete()
        // is not checked.
        if (fileToCopy.exists()) {
            fileToCopy.delete();
        }
        InputStream assetsInputStream = null;
        OutputStream fileOutputStream = null;
        try {
            // The resource string doubles as the asset path. AssetManager.open throws an
            // IOException for an unknown name, which lands in the catch and returns false.
            assetsInputStream = context.getAssets().open(filePdf);
            fileOutputStream = new FileOutputStream(fileToCopy);
            // Example: a 2500-byte asset is read as 1024, 1024 and 452 bytes, and the next read
            // returns -1, which ends the loop.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = assetsInputStream.read(buffer);
                // With a non-empty buffer, read returns -1 only at end of stream and never 0, so
                // this test ends the copy only when the asset is exhausted.
                if (read <= 0) {
                    break;
                }
                // Writing only read bytes keeps the short last chunk from appending leftover bytes
                // of the previous chunk.
                fileOutputStream.write(buffer, 0, read);
            }
            // The finally block still runs after this return and closes both streams.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any open, read or write failure returns false, and runIntent then stops without
            // trying to open a viewer.
            return false;
        } finally {
            // Either stream may still be null if an open failed, which close() tolerates.
            close(assetsInputStream);
            close(fileOutputStream);
        }
    }

    /**
     * Used only for the package-manager query in isPDFReaderInstalled. It is never launched, so it
     * carries no read grant.
     */
    private Intent getBasePDFIntent(Uri pdfFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfFileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Builds the intent that openUsingGenericViewer and openUsingAdobe actually start.
     */
    private Intent getDataAndTypePDFIntent(Uri pdfFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfFileUri, "application/pdf");
        // setFlags replaces all flags. The read grant lets the receiving viewer read the content
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // CATEGORY_DEFAULT matches the MATCH_DEFAULT_ONLY filter used in isPDFReaderInstalled.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // True when at least one installed activity can view the PDF.
    boolean isPDFReaderInstalled(Context context, Uri pdfFileUri) {
        if (context == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, as
        // startActivity requires.
        List<ResolveInfo> installedApps = context.getPackageManager().queryIntentActivities(getBasePDFIntent(pdfFileUri), PackageManager.MATCH_DEFAULT_ONLY);
        // A null result is treated the same as an empty list.
        return installedApps != null && !installedApps.isEmpty();
    }

    void openUsingAdobe(final Context context, Uri pdfFileUri) {
        // Null context or URI makes the call do nothing, with no dialog or toast.
        if (context != null && pdfFileUri != null) {
            Intent intent = getDataAndTypePDFIntent(pdfFileUri);
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that package is missing, instead of letting another
            // viewer take it.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    // The yes button picks one of three link pairs by StoreHelper.isAmazonDevice() and
                    // StoreHelper.isSamsungDevice(). The no button only cancels the dialog.
                    builder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The checks run in order, so a device for which both helpers return
                            // true gets the first pair. Each branch passes a store-specific link
                            // first and a web link second.
                            if (StoreHelper.isAmazonDevice()) {
                                StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreHelper.isSamsungDevice()) {
                                // Only this branch takes its first argument from
                                // StoreHelper.getStoreId instead of a literal.
                                StoreHelper.openStore(context, StoreHelper.getStoreId("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Only dismisses the dialog; the copied PDF stays on disk.
                            dialog.cancel();
                        }
                    });
                    // The store is opened later, from the yes handler, not while this catch block
                    // runs.
                    builder.create().show();
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Unlike openUsingAdobe, the intent has no package set, so any matching viewer may handle it.
     * On ActivityNotFoundException it falls back to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri pdfFileUri) {
        if (context != null && pdfFileUri != null) {
            Intent intent = getDataAndTypePDFIntent(pdfFileUri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, pdfFileUri);
            }
        }
    }

    public void runIntent(Context context) {
        // Context must be non-null, since it is used here before any null check.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf53471_pdf);
        // The && short-circuits, so an empty resource string stops the run before the folder is
        // created or any file is touched.
        if (!fileName.isEmpty() && createActivityFolder(context)) {
            // Example: a name of lesson.pdf gives <filesDir>/lesson.pdf. A name with a subfolder
            // would need that folder to exist, or the FileOutputStream open fails and the copy
            // returns false.
            File filePdf = new File(context.getFilesDir(), fileName);
            if (createProviderFile(context, fileName, filePdf)) {
                // The authority string must match a FileProvider declared by the app.
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // that provider is configured to share.
                Uri filePdfUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", filePdf);
                // Both branches end in openUsingAdobe when no viewer can be started, because
                // openUsingGenericViewer falls back to it.
                if (isPDFReaderInstalled(context, filePdfUri)) {
                    openUsingGenericViewer(context, filePdfUri);
                } else {
                    openUsingAdobe(context, filePdfUri);
                }
            }
        }
    }

}
