/*
 * Copies one PDF shipped in the app's assets into internal storage and opens it in an external
 * viewer through a FileProvider content URI. runIntent runs the steps in order: read the asset
 * name from a string resource, make sure a Pdf53436 folder exists, copy the asset, build the URI,
 * then pick a viewer. If the package manager lists a default PDF viewer, openUsingGenericViewer
 * starts it; otherwise openUsingAdobe is used. When its fixed package is missing, openUsingAdobe
 * offers a store dialog instead. The class holds no fields, so every call starts fresh.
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

public class Pdf53436 {
    /**
     * Prints an IOException instead of throwing it, so both close calls in createProviderFile's
     * finally block run even if the first one fails.
     */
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
     * Returns true if the folder already existed or mkdirs created it. runIntent stops without
     * opening anything on false.
     */
    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf53436");
        return f.exists() || f.mkdirs();
    }

    /**
     * Returns true only after the whole asset has been copied; a missing asset or a failed write
     * prints the trace and returns false.
     */
    private boolean createProviderFile(Context context, String pdfFile, File pdfDestinationFile) {
        if (pdfDestinationFile.exists()) {
            pdfDestinationFile.delete();
        }

        InputStream myInput = null;
        OutputStream myOutput = null;

        try {
            myInput = context.getAssets().open(pdfFile);
            myOutput = new FileOutputStream(pdfDestinationFile);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written
            // as 1024, 1024 and 452 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(myInput);
            close(myOutput);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri pdfUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // Grants the viewer that receives this intent read access to the FileProvider content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, so true means at
     * least one viewer could be picked. A null context gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean isPDFReaderInstalled = false;
        if (context != null) {
            Intent taskIntent = getBasePDFIntent(uri);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(taskIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                isPDFReaderInstalled = true;
            }
        }
        return isPDFReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(pdfUri);
        // Limits resolution to this one package, so startActivity throws ActivityNotFoundException
        // when that package is not installed.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // StoreHelper's device checks are tried in order, and the last openStore
                        // call covers every device that both checks reject.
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
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException ee) {
                Toast.makeText(context, R.string.market_not_installed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any viewer may take the PDF; on ActivityNotFoundException the call falls through to
     * openUsingAdobe and possibly its store dialog.
     */
    void openUsingGenericViewer(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(pdfUri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, pdfUri);
        }
    }

    public void runIntent(Context context) {
        // An empty value for R.string.Pdf53436_pdf ends the call with nothing copied or opened.
        String pdfAssetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf53436_pdf);
        if (!"".equals(pdfAssetFileName)) {
            if (createActivityFolder(context)) {
                File pdfDestinationFile = new File(context.getFilesDir(), pdfAssetFileName);
                if (createProviderFile(context, pdfAssetFileName, pdfDestinationFile)) {
                    // getUriForFile throws IllegalArgumentException unless this authority matches
                    // a declared FileProvider and the file lies under one of its configured paths.
                    Uri pdfUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", pdfDestinationFile);
                    // When no viewer resolves, the generic attempt is skipped and openUsingAdobe
                    // is called directly.
                    if (!isPDFReaderInstalled(context, pdfUri)) {
                        openUsingAdobe(context, pdfUri);
                    } else {
                        openUsingGenericViewer(context, pdfUri);
                    }
                }
            }
        }
    }
}
