/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer. runIntent drives the flow: it reads the asset name from the string resource
 * Pdf53416_pdf, makes sure a Pdf53416 folder exists, copies the asset, and wraps the copy in a
 * FileProvider content URI. If the package manager reports a default PDF handler, a generic viewer
 * is launched. Otherwise, or if that launch fails, it tries Adobe Reader by package name and then
 * shows a dialog that hands store addresses to StoreHelper. The class keeps no fields, so each
 * call works only on its arguments.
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

/**
 * Stateless; every method receives the Context it needs, so an instance can be created per use.
 */
public class Pdf53416 {

    // Close Input/Output stream
    private void close(Closeable stream) {
        // A stream that was never opened, for example when the asset lookup failed, stays null and
        // is skipped.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // A close failure is only logged, so the second close in createProviderFile's finally
            // block still runs.
            e.printStackTrace();
        }
    }

    // Create the Pdf53416 sub folder
    private boolean createActivityFolder(Context context) {
        String filePath = context.getFilesDir() + File.separator + "Pdf53416";
        File appFile = new File(filePath);
        // An existing folder returns true without calling mkdirs. Otherwise the result is true
        // only if mkdirs creates it, and false stops runIntent before any copy.
        return appFile.exists() || appFile.mkdirs();
    }

    // Copy the asset into the FileProvider's file
    private boolean createProviderFile(Context context, String assetFileName, File providerFile) {
        // Any earlier copy is removed so each run writes a fresh file. If delete fails,
        // FileOutputStream still overwrites the file because it opens in truncate mode.
        if (providerFile.exists()) {
            providerFile.delete();
        }

        // Both streams start as null so the finally block can close whichever ones were opened
        // before a failure.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The asset is looked up by the same name as the target file. A missing asset throws
            // FileNotFoundException, an IOException, so the method returns false.
            inputStream = context.getAssets().open(assetFileName);
            outputStream = new FileOutputStream(providerFile);
            int readInt;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte
            // asset is copied in reads of 1024, 1024 and 452 bytes, and only the bytes read are
            // written each time.
            while ((readInt = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readInt);
            }
            // The finally block still runs after this return, so both streams are closed before
            // the caller sees true.
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(inputStream);
            close(outputStream);
        }
    }

    // Create Basic PDF Intents using providerFile URI
    private Intent getBasePDFIntent(Uri uri) {
        // Carries no read-grant flag; used for handler lookup.
        Intent basePDFIntent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both fields together, because setData and setType each clear the
        // other field.
        basePDFIntent.setDataAndType(uri, "application/pdf");
        basePDFIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return basePDFIntent;
    }

    // Create Intent using providerFile URI with basic flag and PDF Mime Type
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent dataAndTypePDFIntent = new Intent(Intent.ACTION_VIEW);
        dataAndTypePDFIntent.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags with only the read grant, which lets the receiving viewer
        // read the FileProvider content URI.
        dataAndTypePDFIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        dataAndTypePDFIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return dataAndTypePDFIntent;
    }

    // Is at least one PDF reader installed
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            // The query below uses MATCH_DEFAULT_ONLY, so only activities that accept
            // CATEGORY_DEFAULT are counted, the same ones an implicit startActivity can reach.
            Intent basePDFIntent = getBasePDFIntent(uri);
            // Check for PackageManager ResolveInfo
            List<ResolveInfo> fileIntentList = context.getPackageManager().queryIntentActivities(basePDFIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Safety check null or emptiness
            return fileIntentList != null && !fileIntentList.isEmpty();
        } else {
            return false;
        }
    }

    // Open Adobe Reader, or offer to install it
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null && uri != null) {
            // Try open Adobe reader application
            Intent adobeOnlyIntent =  getDataAndTypePDFIntent(uri);
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // app is absent, instead of offering other viewers.
            adobeOnlyIntent.setPackage("com.adobe.reader");
            try {
                context.startActivity(adobeOnlyIntent);
            } catch (ActivityNotFoundException e) {
                // The click listeners run later, when a button is tapped, outside this try block.
                try {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    dialogBuilder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // The store branch is picked by StoreHelper's device checks in order:
                            // Amazon, then Samsung, then the default market scheme, each with a
                            // web address as the second argument.
                            if (StoreHelper.isAmazonDevice()) {
                                StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreHelper.isSamsungDevice()) {
                                // On Samsung, the first argument comes from
                                // StoreHelper.getStoreId, and the second is a store search for PDF
                                // rather than the Adobe listing.
                                String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                                StoreHelper.openStore(context, samsungId, "http://www" +
                                        ".samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }

                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // cancel dismisses the dialog. Because of setCancelable(true), the
                            // back button does the same.
                            dialog.cancel();
                        }
                    });
                    dialogBuilder.create().show();
                } catch (ActivityNotFoundException marketException) {
                    // Reached only if building or showing the dialog throws
                    // ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Open Generic PDF Viewer
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null && uri != null) {
            Intent dataAndTypePDFIntent = getDataAndTypePDFIntent(uri);
            try {
                // An implicit launch lets the system pick a handler or show a chooser. If none
                // resolves, the Adobe path runs instead.
                context.startActivity(dataAndTypePDFIntent);
            } catch (ActivityNotFoundException e) {
                // Try fallback to Adobe reader
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {

        // The resource string names both the asset and the target file. The context must be
        // non-null because it is used here before any check.
        String fileNameString = context.getApplicationContext().getResources()
                .getString(R.string.Pdf53416_pdf);

        // An empty name or a failed folder creation ends the run with no message to the user.
        if (!fileNameString.isEmpty() && createActivityFolder(context)) {
            // The copy is written directly under the files directory and is named after the asset.
            File providerFile = new File(context.getFilesDir(), fileNameString);
            // A failed copy also ends quietly. getUriForFile below needs a provider declared with
            // this authority whose paths cover the files directory, otherwise it throws
            // IllegalArgumentException.
            if (createProviderFile(context, fileNameString, providerFile)) {

                // Turn file into usable URI using FileProvider
                Uri PDFUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", providerFile);

                // A PDF reader is installed
                if (isPDFReaderInstalled(context, PDFUri)) {
                    openUsingGenericViewer(context, PDFUri);
                } else {
                    // No default handler was found, so this goes straight to the Adobe attempt and
                    // its install dialog.
                    openUsingAdobe(context, PDFUri);
                }
            }
        }
    }
}
