/*
 * Copies one PDF from the app's assets into internal storage and asks the system to show it.
 * runIntent reads the asset name from the string resource Pdf53488_pdf, copies the asset, turns
 * the copy into a FileProvider content URI and asks the package manager which activities can view
 * it. If one can, the generic viewer path runs; if none can, a path pinned to one fixed package
 * runs, and it offers a store listing when that package is missing. No state is kept, so every
 * call repeats the copy.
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

public class Pdf53488 {

    private void close(Closeable stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the subdirectory already exists or mkdirs created it, so later calls
     * return true without touching the disk; it is false only when creation fails.
     */
    private boolean createActivityFolder(Context context) {
        File parentFileActivity = new File(context.getFilesDir() + File.separator + "Pdf53488");
        boolean result = true;
        if (!parentFileActivity.exists()) {
            result = parentFileActivity.mkdirs();
        }
        return result;
    }

    /**
     * Copies the named asset into file and returns true only if the whole copy finished without an
     * IOException, for example when no asset has that name.
     */
    private boolean createProviderFile(Context context, String asset, File file) {
        boolean result = false;

        if (file.exists()) {
            file.delete();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(asset);
            os = new FileOutputStream(file);

            // The copy runs in 1024-byte chunks: a 2500-byte asset is read as 1024, 1024 and 452
            // bytes, then read returns -1 and the loop stops.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on success and on failure; either may still be null if
            // opening it threw, which close allows.
            close(is);
            close(os);
        }
        return result;
    }

    /**
     * Carries no read grant. Used for the resolver query.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * This intent, unlike the one from getBasePDFIntent, is the one actually started, so it
     * carries the grant that lets the receiving app read the FileProvider URI.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    // True when at least one installed app can view the PDF.
    boolean isPDFReaderInstalled(Context context, Uri path) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(path);

            final PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities in the default category, the same set an
            // implicit startActivity can reach.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = resInfo != null && !resInfo.isEmpty();
        }
        return result;
    }

    /**
     * Starts the view intent limited to one fixed package; if that package cannot take it, a
     * yes/no dialog offers its store listing instead.
     */
    void openUsingAdobe(final Context context, final Uri path) {
        if (context == null && path == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(path);

        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader").create();
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A device check picks the store: two vendor-specific branches,
                                // then a default, each giving openStore a store URI plus a web
                                // URL.
                                if (StoreHelper.isAmazonDevice()) {
                                    StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreHelper.isSamsungDevice()) {
                                    String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                                    StoreHelper.openStore(context, samsungId,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        });
                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog question = builder.create();
                question.show();
            } catch (ActivityNotFoundException ex) {
                // If showing the dialog raises ActivityNotFoundException, a short toast shows the
                // market_not_installed string instead.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the system choose any PDF viewer; if none starts, it falls back to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, final Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context) {
        String asset = context.getApplicationContext().getResources().getString(R.string.Pdf53488_pdf);

        // With an empty asset name there is nothing to open, so the method returns before touching
        // storage.
        if ("".equals(asset)) {
            return;
        }

        if (createActivityFolder(context)) {
            File file = new File(context.getFilesDir(), asset);
            if (createProviderFile(context, asset, file)) {
                // The authority must match a FileProvider declared in the manifest whose paths
                // cover the files directory, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", file);
                boolean has = isPDFReaderInstalled(context, uri);
                if (has) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
