/*
 * Copies the PDF asset named by the string resource Pdf53443_pdf into internal storage and opens
 * it in a viewer. runIntent drives each step: it copies the file, wraps it in a FileProvider
 * content URI, then chooses a launch path. If any activity handles a plain PDF view, the generic
 * viewer is used. Otherwise, or when that launch fails, an intent pinned to one package is tried,
 * and if that fails too a dialog offers a store page through StoreHelper.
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

public class Pdf53443 {

    /**
     * Only logs close failures, so cleanup in a finally block never throws. Null is skipped
     * because a stream may not have been opened yet.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the folder already exists or mkdirs succeeds. A false result makes runIntent
     * return before any copy is made.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf53443");
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(Context context, String fileName, File file) {
        // The old copy is removed first and the delete result is ignored; FileOutputStream without
        // append would truncate it anyway.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            int read;
            // read returns -1 at end of stream, so a 2500-byte asset is copied as 1024, 1024 and
            // 452 bytes before the loop ends.
            while ((read = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, read);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success as well as on an IOException.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return false;
    }

    /**
     * Carries no permission flag; used to query resolvers.
     */
    private Intent getBasePDFIntent(Uri resourceUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(resourceUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri resourceUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(resourceUri, "application/pdf");
        // Grants the receiving activity temporary read access to the content URI. setFlags
        // replaces all flags, and none were set before.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public void runIntent(Context context) {
        String resourceFile = context.getApplicationContext().getResources().getString(R.string.Pdf53443_pdf);
        if ("".equals(resourceFile) || !createActivityFolder(context)) return;
        File file = new File(context.getFilesDir(), resourceFile);
        if (!createProviderFile(context, resourceFile, file)) return;
        // getUriForFile throws IllegalArgumentException if no provider with this authority is
        // declared or the file lies outside its configured paths.
        Uri resourceUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", file);
        // The query uses the intent without a package. Any match sends the URI to the generic
        // viewer; no match goes straight to the single-package attempt.
        if (isPDFReaderInstalled(context, resourceUri)) {
            openUsingGenericViewer(context, resourceUri);
        } else {
            openUsingAdobe(context, resourceUri);
        }
    }

    boolean isPDFReaderInstalled(Context context, Uri resourceUri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(resourceUri);
            // MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, the same set
            // startActivity can pick for an implicit intent.
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && !resolveInfo.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    void openUsingAdobe(final Context context, Uri resourceUri) {
        if (context == null && resourceUri == null) return;
        Intent intent = getDataAndTypePDFIntent(resourceUri);
        intent.setPackage("com.adobe.reader");
        try {
            // Throws ActivityNotFoundException when the package set above is absent or cannot view
            // this PDF, which leads to the dialog.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader")
                        .setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // The store URI and web fallback URL passed to openStore depend on which
                        // device check passes first. The last branch applies when neither does.
                        if (StoreHelper.isAmazonDevice()) {
                            StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungDevice()) {
                            String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                            StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launches without a package so the system picks a viewer or shows a chooser. If nothing
     * resolves at launch time, it falls back to the single-package attempt.
     */
    void openUsingGenericViewer(final Context context, Uri resourceUri) {
        if (context == null && resourceUri == null) return;
        Intent intent = getDataAndTypePDFIntent(resourceUri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, resourceUri);
        }
    }
}
