/*
 * Copies one PDF bundled in the app's assets into internal storage and asks the system to display
 * it. runIntent drives the sequence: it reads the asset name from the Pdf53505_pdf string
 * resource, makes sure a folder exists, copies the asset, wraps the copy in a FileProvider content
 * URI, and then lets any installed PDF viewer open it or tries one named reader package. When that
 * package is missing, a dialog offers a store page through StoreHelper. The class holds no fields,
 * so each call starts from scratch.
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

public class Pdf53505 {

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the receiving viewer may read the FileProvider
     * content URI; getBasePDFIntent omits it because it only feeds the resolve query.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity resolves. A null context or a null
     * or empty list gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean isReaderInstalled = false;
        if (context != null) {
            Intent baseIntent = getBasePDFIntent(uri);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo != null && !resInfo.isEmpty()) {
                isReaderInstalled = true;
            }
        }
        return isReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent adobeOnlyIntent = getDataAndTypePDFIntent(uri);
            // setPackage limits resolution to that one package, so a missing app surfaces as
            // ActivityNotFoundException instead of a chooser.
            adobeOnlyIntent.setPackage("com.adobe.reader");
            try {

                context.startActivity(adobeOnlyIntent);

            } catch (ActivityNotFoundException ex) {
                try {

                    // Offer to install Adobe Reader from the store the device uses
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

                    builder.setMessage("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {

                                    // The first matching device check picks the store; each
                                    // openStore call passes a store URI, then a web URL.
                                    if(StoreHelper.isAmazonDevice()) {
                                        StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    }
                                    else if(StoreHelper.isSamsungDevice()) {
                                        String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                                        StoreHelper.openStore(context,samsungId,"http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    }
                                    else {
                                        StoreHelper.openStore(context,"market://details?id=com.adobe.reader","https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();

                } catch (ActivityNotFoundException ex2) {
                    // Catches only failures while the dialog is built or shown; the store launch
                    // runs later on click, outside this try.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Lets the system pick any viewer; if none starts, falls back to openUsingAdobe and so to the
     * store dialog.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent dataAndTypeIntent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(dataAndTypeIntent);
            } catch (ActivityNotFoundException ex) {
                this.openUsingAdobe(context, uri);
            }
        }
    }

    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir()+File.separator+"Pdf53505");
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Deletes any earlier copy so each run writes fresh bytes; returns true only when the copy
     * loop finishes, false after an IOException such as a missing asset.
     */
    private boolean createProviderFile(Context context, String fileLocation, File targetLocation) {
        if(targetLocation.exists()) {
            targetLocation.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileLocation);
            out = new FileOutputStream(targetLocation);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; a 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure; close skips null when an open threw before assignment.
            close(in);
            close(out);
        }

        return false;
    }

    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runIntent(Context context) {
        String fileLocation = context.getApplicationContext().getResources().getString(R.string.Pdf53505_pdf);
        if(!"".equals(fileLocation) && createActivityFolder(context)) {
            File pdfFile = new File(context.getFilesDir(), fileLocation);
            if (createProviderFile(context, fileLocation, pdfFile)) {
                // The authority must match a FileProvider declared in the manifest and the file
                // must lie in one of its paths, otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", pdfFile);
                // Without a resolvable viewer the package-specific attempt runs directly, ending
                // in the install dialog if that package is missing.
                if (this.isPDFReaderInstalled(context, uri)) {
                    this.openUsingGenericViewer(context, uri);
                } else {
                    this.openUsingAdobe(context, uri);
                }
            }
        }
    }
}
