/*
 * Copies a PDF asset, named by the string resource R.string.Pdf53496_pdf, into internal storage
 * and opens it in an external viewer through a FileProvider content URI. runIntent runs the steps
 * in order: read the name, ensure a folder, copy the asset, build the URI, then query for PDF
 * handlers. If a handler matches, any viewer is tried first. No match, or a failed launch, goes to
 * the fixed-package path, and a failure there offers a store dialog.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

public class Pdf53496 {

    /**
     * Ensures a class-named folder under getFilesDir exists; mkdirs runs only when the folder is
     * missing, and false means creation failed.
     */
    private boolean createActivityFolder(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "Pdf53496");
        return file.exists() || file.mkdirs();
    }

    /**
     * Overwrites any earlier copy and returns true only after the whole asset is written; an
     * IOException is printed and gives false.
     */
    private boolean createProviderFile(Context context, String name, File file) {
        if(file.exists())
            file.delete();
        InputStream in = null;
        OutputStream out = null;
        AssetManager assetManager = context.getAssets();

        try {
            in = assetManager.open(name);
            out = new FileOutputStream(file);

            // Example: a 2500-byte asset is written as 1024, 1024 and 452 bytes, then read returns
            // -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * A null stream is skipped and close failures are only printed, so the finally block never
     * throws.
     */
    private void close(Closeable c) {
        if(c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only for the resolver query, so it needs no permission flag; flags play no part in
     * matching.
     */
    private Intent getBasePDFIntent(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * The read-grant flag lets the launched viewer open the content URI, which it could not
     * otherwise read.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT; a null context, a
     * null list or an empty list gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean isPDFReaderInstalled = false;
        if(context != null) {
            Intent basePDFIntent = getBasePDFIntent(uri);
            List<ResolveInfo> possiblePDFReaders = context.getPackageManager().queryIntentActivities(basePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);
            isPDFReaderInstalled = possiblePDFReaders != null && !possiblePDFReaders.isEmpty();
        }
        return isPDFReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if(context == null && uri == null) return;

        Intent adobeOnlyIntent = getDataAndTypePDFIntent(uri);
        // Restricting the intent to one package makes startActivity throw when that package is
        // absent, which leads to the store dialog.
        adobeOnlyIntent.setPackage("com.adobe.reader");

        try {
            context.startActivity(adobeOnlyIntent);
        } catch (ActivityNotFoundException ex) {
            try {

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // StoreHelper's device checks run in order, and each branch passes a
                            // store link and a web URL to openStore.
                            public final void onClick(DialogInterface dialogInterface, int i) {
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
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if(context == null && uri == null) return;

        final Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No activity took the intent, so the fixed-package path is tried.
            openUsingAdobe(context, uri);
        }
    }

    /**
     * Each failed step returns silently: an empty resource name, no folder, or a failed copy.
     */
    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf53496_pdf);

        if(filename.isEmpty())
            return;

        if(!createActivityFolder(context))
            return;

        File pdfFile = new File(context.getFilesDir(), filename);

        if(!createProviderFile(context, filename, pdfFile))
            return;

        // The authority must match this app's declared FileProvider and the file must lie under
        // its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,"com.qualevel.hebreo.biblico.para.principiantes",pdfFile);

        if(isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
