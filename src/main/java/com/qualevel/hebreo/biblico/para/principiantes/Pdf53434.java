/*
 * Opens a PDF shipped in the app's assets by first copying it into private storage and then
 * exposing it through a FileProvider content URI. runIntent is the entry point: it resolves the
 * asset name from a string resource, checks a class-named folder, copies the file, builds the URI,
 * and queries the package manager. If any PDF handler is listed, a generic view intent is started,
 * falling back on failure to an intent fixed to one reader package; with no handler that fixed
 * intent is used directly. A missing reader package brings up a dialog whose yes button calls
 * StoreHelper.openStore.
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

public class Pdf53434 {


    public Pdf53434() {
    }

    /**
     * True if the folder named after this class is present or gets created; runIntent returns
     * early on false.
     */
    private boolean createActivityFolder(Context context) {

        File folder = new File(context.getFilesDir() + File.separator + "Pdf53434");

        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(Context context, String filename, File providerFile) {
        // Removing the old copy first means an asset that cannot be opened leaves no file, and
        // false is returned.
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(filename);
            outputStream = new FileOutputStream(providerFile);
            int read;
            // For a 2048-byte asset the loop writes exactly two 1024-byte chunks, then read
            // returns -1. Any IOException mid-copy returns false through the catch.
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams close on every path; a null one, never opened, is skipped by close.
            close(inputStream);
            close(outputStream);
        }

        return false;
    }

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

    /**
     * Only queried, never started, so no URI grant is attached.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * The read grant gives the viewer access to the content URI, since the file is inside this
     * app's private storage.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    // viewer's agnostic

    boolean isPDFReaderInstalled(Context context, Uri pdfUri) {
        boolean pdfReaderInstalled = false;

        if (context != null) {
            Intent target = getBasePDFIntent(pdfUri);
            // Restricting to default-category activities mirrors what startActivity can launch. A
            // null context or an empty result returns false.
            final List<ResolveInfo> pdfResolvers = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            pdfReaderInstalled = pdfResolvers != null && !pdfResolvers.isEmpty();
        }

        return pdfReaderInstalled;
    }

    // Adobe reader handlers

    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }

        // Tying the intent to one package turns a missing app into ActivityNotFoundException,
        // which opens the dialog.
        Intent target = getDataAndTypePDFIntent(pdfUri);
        target.setPackage("com.adobe.reader");

        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            try {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader");
                builder.setCancelable(true);
                // Each of three device branches passes two targets to StoreHelper.openStore; only
                // the middle one uses StoreHelper.getStoreId.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        String addressUri;
                        String address;
                        if (StoreHelper.isAmazonDevice()) {
                            address = "amzn://apps/android?p=com.adobe.reader";
                            addressUri = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                            StoreHelper.openStore(context, address, addressUri);
                        } else if (StoreHelper.isSamsungDevice()) {
                            String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                            address = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                            StoreHelper.openStore(context, samsungId, address);
                        } else {
                            address = "market://details?id=com.adobe.reader";
                            addressUri = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                            StoreHelper.openStore(context, address, addressUri);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int id) {
                        dialog.cancel();
                    }
                });
                final android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (ActivityNotFoundException anfe) {
                // An ActivityNotFoundException thrown while creating or showing the dialog is
                // answered with a short market_not_installed toast.
                Toast toast = Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

    }

    // Generic

    void openUsingGenericViewer(Context context, Uri pdfUri) {
        if (context == null && pdfUri == null) {
            return;
        }

        // Any viewer may take this unpinned intent; if none starts, openUsingAdobe takes over.
        Intent target = getDataAndTypePDFIntent(pdfUri);

        try {
            context.startActivity(target);

        } catch (android.content.ActivityNotFoundException e) {
            openUsingAdobe(context, pdfUri);
        }

    }

    public void runIntent(Context context) {
        // One resource value names both the source asset and the destination file in
        // getFilesDir(); empty means nothing runs.
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf53434_pdf);

        if (filename.isEmpty() || !createActivityFolder(context)) {
            return;
        }

        File providerFile = new File(context.getFilesDir(), filename);

        if (createProviderFile(context, filename, providerFile)) {
            // getUriForFile throws IllegalArgumentException unless the authority matches a
            // manifest FileProvider whose paths include the files directory.
            Uri pdfUri = FileProvider.getUriForFile(context,
                    "com.qualevel.hebreo.biblico.para.principiantes",
                    providerFile);

            if (isPDFReaderInstalled(context, pdfUri)) {
                openUsingGenericViewer(context, pdfUri);
            } else {
                openUsingAdobe(context, pdfUri);
            }
        }
    }

}
