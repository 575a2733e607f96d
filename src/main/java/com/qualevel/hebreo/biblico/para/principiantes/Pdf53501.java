/*
 * Extracts a PDF from the app's assets into internal storage and launches a viewer for it with a
 * FileProvider content URI. The flow starts in runIntent, which reads the asset name from
 * R.string.Pdf53501_pdf, requires a "Pdf53501" folder, copies the asset, and derives the URI. When
 * the package manager finds a default-category PDF handler, a generic viewer launch is tried.
 * Otherwise, or if that launch fails, one fixed reader package is requested. A missing package
 * leads to a yes/no dialog offering a store link picked by device type.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf53501 {
    
    /**
     * Null is ignored and an IOException on close is only printed, so closing the first stream
     * never keeps the finally block from closing the second.
     */
    private void close(final Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        // Succeeds if the folder is already present or mkdirs creates it; runIntent does nothing
        // further on false.
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf53501");
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    /**
     * Deletes a previous copy before writing, so repeated calls overwrite it; returns false if
     * opening, reading or writing the asset throws IOException.
     */
    private boolean createProviderFile(final Context context, final String pdfFileName, final File providerFile) {
        if (providerFile.exists())
            providerFile.delete();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(pdfFileName);
            os = new FileOutputStream(providerFile);
            final byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read reports -1 at end of stream, and each write copies only the
            // bytes filled in that pass.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs whether the copy succeeded or not; os stays null if the asset open threw, and
            // close tolerates that.
            close(is);
            close(os);
        }
    }

    /**
     * Built without the grant flag since it only serves the resolution query in
     * isPDFReaderInstalled.
     */
    private Intent getBasePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read-grant flag is what allows the viewer app to read the content URI; setFlags
        // clears any previous flags.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            final Intent intent = getBasePDFIntent(uri);
            // MATCH_DEFAULT_ONLY returns just activities with CATEGORY_DEFAULT, which is what an
            // implicit startActivity would consider.
            List< ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list != null && !list.isEmpty();
        }
        return false;
    }

    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            final Intent intent = getDataAndTypePDFIntent(uri);
            // Restricting the intent to one package means startActivity throws
            // ActivityNotFoundException when it is missing, sending control to the dialog.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The device check selects the link pair passed to
                            // StoreHelper.openStore.
                            if (StoreHelper.isAmazonDevice()) {
                                StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreHelper.isSamsungDevice()) {
                                String samsungId =
                                        StoreHelper.getStoreId("com.adobe.reader");
                                StoreHelper.openStore(context, samsungId,
                                        "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.create().show();
                } catch (ActivityNotFoundException marketNotInstalled) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity handles the generic intent, the package-specific attempt is
                // made instead, including its store prompt.
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(final Context context) {
        final String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf53501_pdf);
        // Returns silently if the resource string is empty or the folder check fails.
        if (!pdfFileName.isEmpty() && createActivityFolder(context)) {
            final File providerFile = new File(context.getFilesDir(), pdfFileName);
            if (createProviderFile(context, pdfFileName, providerFile)) {
                // This authority has to equal the app's declared FileProvider authority, and the
                // file must fall under its configured paths, otherwise getUriForFile throws
                // IllegalArgumentException.
                final Uri uri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", providerFile);
                if (isPDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }

}
