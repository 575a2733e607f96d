/*
 * Copies a PDF asset, named by a string resource, into private storage and hands it to another app
 * to display. runIntent runs the steps in order: make a folder, copy the asset over any earlier
 * copy, wrap the file in a FileProvider content URI, then ask whether any activity views PDFs. If
 * one does, a generic view intent is sent. Otherwise, or if that start fails, one reader package
 * is targeted, and when it is missing a dialog offers its store page.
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

public class Pdf53477
{

    /**
     * Ignores null so the finally block can pass streams that were never opened; a failed close is
     * only logged.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        File file = new File(context.getFilesDir() + File.separator + "Pdf53477");
        // True when the folder already exists or mkdirs makes it; false stops runIntent before any
        // copy.
        return file.exists() || file.mkdirs();
    }

    private boolean createProviderFile(Context context, String filePdf, File file)
    {
        // The delete result is not checked; a FileOutputStream opened without append truncates the
        // file anyway.
        if (file.exists()) {
            file.delete();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(filePdf);
            os = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int bytesRead;

            // Reads chunks of at most 1024 bytes until read returns -1 at end of stream; for
            // example, a 2500-byte asset read in full chunks takes 1024, 1024 and 452 bytes.
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }

            // The finally block still runs after this return, so both streams are closed on
            // success too; an IOException falls through to return false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }

        return false;
    }

    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags with the read grant, which lets the receiving app open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    boolean isPDFReaderInstalled(Context context, Uri uri){
        boolean isReaderInstalled = false;
        if (context != null){
            Intent intent = getBasePDFIntent(uri);
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach; a null context gives false.
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            isReaderInstalled = infos != null && !infos.isEmpty();
        }
        return isReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri uri){
        if (context == null || uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        // With a package set, only that app can resolve the intent, so a missing install raises
        // ActivityNotFoundException.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {

                                // StoreHelper's device checks pick which store URI pair to open,
                                // with the Play Store links as the last branch; each call passes a
                                // store URI first and a web URL second.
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
                            public final void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();

            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri uri){
        if (context == null || uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A failed generic start falls back to the single-package attempt and its store
            // prompt.
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context)
    {
        String filePdf = context.getApplicationContext().getResources().getString(R.string.Pdf53477_pdf);
        if (filePdf.isEmpty())
        {
            return;
        }
        boolean isCreated = this.createActivityFolder(context);
        if(isCreated)
        {
            // The copy goes straight into the files directory under the asset's own name, and the
            // same name opens the asset.
            File file = new File(context.getFilesDir(), filePdf);
            isCreated = this.createProviderFile(context, filePdf, file);
            if (isCreated)
            {
                // The authority must match a declared FileProvider, and a file outside its
                // configured paths makes getUriForFile throw IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", file);
                boolean isReaderInstalled = this.isPDFReaderInstalled(context, uri);
                if (isReaderInstalled){
                    openUsingGenericViewer(context, uri);
                }else{
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
