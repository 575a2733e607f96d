/*
 * Copies a PDF bundled in the app's assets into internal storage and asks another app to show it
 * through a content URI. runIntent drives the steps in order: read the asset name from a string
 * resource, make sure a per-class folder exists, copy the asset, wrap the copy with FileProvider,
 * then launch a viewer. If the package manager reports any app for PDFs, a generic view intent is
 * sent. Otherwise, or if that launch fails, an intent bound to one fixed reader package is tried,
 * and if that package is missing a dialog offers to open a store page for it.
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

public class Pdf53483 {
    public void runIntent(final Context context) {
        final String pdf_filename =
                context.getApplicationContext().getResources().getString(R.string.Pdf53483_pdf);

        // An empty resource value makes the whole call do nothing; the folder must also exist or
        // be creatable before any copy is tried.
        if (!"".equals(pdf_filename) && createActivityFolder(context)) {
            // The asset name is also used as the file name, placed directly under the files
            // directory.
            final File newPdfFile = new File(context.getFilesDir(), pdf_filename);

            if (createProviderFile(context, pdf_filename, newPdfFile)) {
                // The authority must match a FileProvider declared for this app and the file must
                // lie under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                final Uri myUri = FileProvider.getUriForFile(
                        context,
                        "com.qualevel.hebreo.biblico.para.principiantes",
                        newPdfFile
                );

                // The check builds its intent without the read-grant flag, since it only resolves
                // handlers and launches nothing.
                if (isPDFReaderInstalled(context, myUri)) {
                    openUsingGenericViewer(context, myUri);
                } else {
                    openUsingAdobe(context, myUri);
                }
            }
        }
    }

    private boolean createActivityFolder(final Context context) {
        final File folder = new File(context.getFilesDir() + File.separator + "Pdf53483");
        // exists() is tested first so a folder that is already there counts as success; mkdirs()
        // returns false when it cannot create one, which stops runIntent.
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(final Context context, final String pdf_filename,
                                       final File newPdfFile) {
        // Any earlier copy is removed so each call writes the asset again.
        if (newPdfFile.exists()) {
            newPdfFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        // AssetManager.open throws IOException for a missing asset, which leads to false and no
        // viewer launch.
        try {
            in = context.getAssets().open(pdf_filename);
            out = new FileOutputStream(newPdfFile);

            byte[] buffer = new byte[1024];
            int read;

            // read returns -1 at end of stream; a 2500-byte asset could arrive as 1024, 1024 and
            // 452 bytes, each written with only its own count.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed whether or not the copy succeeded; either may still be null
            // if opening failed.
            close(in);
            close(out);
        }
    }

    /**
     * Swallows close errors so a failing close on one stream neither stops the other from closing
     * nor changes the copy result.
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

    boolean isPDFReaderInstalled(final Context context, final Uri myUri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(myUri);

            //findeout all apps which can handle PDF
            final List<ResolveInfo> pdfReaderList =
                    context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, the
            // same ones startActivity could pick for this implicit intent.
            return pdfReaderList != null && !pdfReaderList.isEmpty();
        }
        return false;
    }

    /**
     * Launches the view intent restricted to one package; when that fails, asks the user whether
     * to open a store page for that package instead.
     */
    void openUsingAdobe(final Context context, final Uri myUri) {
        if (context != null && myUri != null) {
            Intent intent = getDataAndTypePDFIntent(myUri);
            intent.setPackage("com.adobe.reader");

                try {
                    // Because of setPackage, the system throws ActivityNotFoundException when the
                    // package is absent instead of offering other apps.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    //Adobe Reader not installed
                    try {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setMessage("Adobe Reader")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // The device checks run in order and each branch returns,
                                        // so the last store links are used only when neither
                                        // earlier check matches.
                                        if (StoreHelper.isAmazonDevice()) {
                                            StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                            return;
                                        }
                                        if (StoreHelper.isSamsungDevice()) {
                                            String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                                            StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                            return;
                                        }
                                        StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    } catch (ActivityNotFoundException ae) {
                        // Shown in place of the dialog if building or showing it raises
                        // ActivityNotFoundException.
                        Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
    }

    /**
     * Lets the system pick any PDF handler; if none can take the intent, falls back to the
     * package-bound path.
     */
    void openUsingGenericViewer(final Context context, final Uri myUri) {
        if (context != null && myUri != null) {
            Intent intent = getDataAndTypePDFIntent(myUri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                //No any PDF Viewer installed
                openUsingAdobe(context, myUri);
            }
        }
    }

    private Intent getDataAndTypePDFIntent(final Uri myUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(myUri, "application/pdf");
        // Without this flag the receiving app could not read the FileProvider URI, which grants no
        // access by default.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getBasePDFIntent(final Uri myUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(myUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
