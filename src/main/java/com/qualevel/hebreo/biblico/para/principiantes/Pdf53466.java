/*
 * Copies one PDF from the app's assets into internal storage and opens it in a viewer. runIntent
 * reads the asset name from a string resource and checks that a folder named after this class
 * exists. It then copies the asset into the files directory and wraps the copy in a FileProvider
 * content URI. If some activity answers a PDF view intent, openUsingGenericViewer runs; otherwise
 * openUsingAdobe runs. The generic path falls back to the Adobe path, and the Adobe path falls
 * back to a dialog offering a store page.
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

public class Pdf53466 {

    /**
     * Accepts null so callers can close streams that were never opened; a close failure is printed
     * and swallowed.
     */
    private void close(Closeable closeable) {
        if(closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the folder already exists or mkdirs creates it now; runIntent stops on false.
     */
    private boolean createActivityFolder(Context context){
        File activityFolderPath = new File(context.getFilesDir() + File.separator + "Pdf53466");
        return activityFolderPath.exists() || activityFolderPath.mkdirs();
    }

    /**
     * Returns false on any IOException from opening, reading or writing, for example when no asset
     * has that name.
     */
    private boolean createProviderFile(Context context, String assetFileName, File destinationPath) {
        // The delete result is unchecked; FileOutputStream truncates an existing file anyway.
        if (destinationPath.exists()) {
            destinationPath.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetFileName);
            out = new FileOutputStream(destinationPath);

            // Copies in chunks of up to 1024 bytes: a 2500-byte asset reads 1024, 1024, then 452,
            // and the loop ends when read returns -1.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on success and failure; a close error is only printed, so true can still be
            // returned.
            close(in);
            close(out);
        }
    }

    /**
     * Used only for the resolver query, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces every flag with the read grant, which lets the receiving viewer open
        // this app's content URI.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * True when at least one activity resolves the plain view intent.
     */
    boolean isPDFReaderInstalled(Context context, Uri pdfUri) {
        if(context != null) {
            Intent pdfIntent = getBasePDFIntent(pdfUri);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities declaring the default category, which
            // implicit startActivity calls can reach.
            List<ResolveInfo> activityList = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return activityList != null && !activityList.isEmpty();
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri pdfUri) {
        // Returns early only when both arguments are null.
        if (context == null && pdfUri == null) {
            return;
        }
        Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);
        // Pins the intent to one package, so startActivity throws ActivityNotFoundException when
        // it is absent.
        pdfIntent.setPackage("com.adobe.reader");
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Offer Adobe Reader from the store that fits this device
                    public final void onClick(DialogInterface dialog, int which) {
                        // Each branch passes StoreHelper a store URI and a web URL; the Samsung
                        // branch takes its store URI from getStoreId.
                        if (StoreHelper.isAmazonDevice()) {
                            StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungDevice()) {
                            String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                            StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException err) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the system pick any PDF viewer; a failure falls through to the Adobe path and possibly
     * its dialog.
     */
    void openUsingGenericViewer(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }
        Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException err) {
            openUsingAdobe(context, pdfUri);
        }
    }

    public void runIntent(Context context) {
        String assetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf53466_pdf);
        // Nothing happens when the resource string is empty, the folder step fails, or the copy
        // fails.
        if (!assetFileName.isEmpty() && createActivityFolder(context)) {
            // The asset name doubles as the file name directly under the files directory.
            File myPdfFile = new File(context.getFilesDir(), assetFileName);
            if (createProviderFile(context, assetFileName, myPdfFile)) {
                // The authority must match this app's declared FileProvider, and the file must lie
                // under a path it exposes.
                Uri pdfUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", myPdfFile);
                if (isPDFReaderInstalled(context, pdfUri)) {
                    openUsingGenericViewer(context, pdfUri);
                } else {
                    openUsingAdobe(context, pdfUri);
                }
            }
        }
    }
}
