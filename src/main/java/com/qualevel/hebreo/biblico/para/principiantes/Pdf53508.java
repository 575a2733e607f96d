/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer; the asset's name comes from the string resource R.string.Pdf53508_pdf. runIntent drives
 * the sequence: it makes sure a working folder exists, copies the asset, wraps the copy in a
 * FileProvider content URI, and asks the PackageManager whether any activity can view a PDF. If
 * one can, the generic viewer path runs, and it falls back to the dedicated-reader path when the
 * launch fails. That path in turn offers to open an app store listing. The class holds no fields,
 * so each call repeats the whole sequence.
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

public class Pdf53508 {

    /**
     * Closes a stream only if it was opened. A close failure is just logged, so cleanup in a
     * finally block never throws and the second stream still gets closed.
     */
    private void close(Closeable c) {
        if(c != null) {
            try {
                c.close();
            } catch(IOException t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns true if the "Pdf53508" directory under the private files directory exists
     * afterwards, whether it was already there or mkdirs just created it. False means mkdirs
     * failed, and runIntent then stops.
     */
    private final boolean createActivityFolder(Context context) {
        final File folder = new File(context.getFilesDir() + File.separator
                + "Pdf53508");

        boolean existsFolder = folder.exists();
        if(!existsFolder) {
            existsFolder = folder.mkdirs();
        }

        return existsFolder;
    }

    /**
     * Copies the named asset into destinationFile and returns true only if the whole copy finished
     * without an IOException. A missing asset or a write error is only logged and leaves the
     * result false.
     */
    private final boolean createProviderFile(Context context, String name, File destinationFile) {
        // Deleting first keeps no stale copy from an earlier call. The result is ignored because
        // the FileOutputStream that follows creates or truncates the file anyway.
        destinationFile.delete();

        boolean existsProviderFile = false;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(name);
            outputStream = new FileOutputStream(destinationFile);

            // Data moves in 1024-byte chunks. A 2500-byte asset is written as 1024, 1024 and 452
            // bytes, and the loop stops when read returns -1 at end of stream.
            byte[] buffer = new byte[1024];

            int length;

            while((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            // This line is reached only after the loop ends normally, so a failure partway through
            // leaves the result false even though a partial file may stay on disk.
            existsProviderFile = true;
        } catch (IOException t) {
            t.printStackTrace();
        } finally {
            // Both streams are closed whether or not the copy worked; either may still be null if
            // the call that opens it threw.
            close(inputStream);
            close(outputStream);
        }

        return existsProviderFile;
    }

    /**
     * Builds the implicit view intent with the PDF MIME type and the default category.
     * isPDFReaderInstalled uses it bare for its query, while launches go through
     * getDataAndTypePDFIntent.
     */
    private Intent getBasePDFIntent(Uri data) {
        final Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
        pdfViewIntent.setDataAndType(data, "application/pdf");
        pdfViewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfViewIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri data) {
        final Intent pdfViewIntent = getBasePDFIntent(data);
        // The grant lets the receiving viewer read the FileProvider content URI. setFlags replaces
        // all flags, and the base intent sets none.
        pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pdfViewIntent;
    }

    /**
     * Returns false for a null context. Otherwise it returns true when at least one activity
     * matches the view intent under MATCH_DEFAULT_ONLY, which keeps only activities that declare
     * the default category that startActivity needs.
     */
    boolean isPDFReaderInstalled(Context context, Uri data) {
        if(context == null) {
            return false;
        }

        final Intent pdfViewIntent = getBasePDFIntent(data);

        final List<ResolveInfo> pdfReaders = context.getPackageManager().queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // verdadero si hay algun lector que acepte el intent
        boolean isPDFReaderInstalled = pdfReaders != null && !pdfReaders.isEmpty();

        return isPDFReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri pdfUri) {
        if(context == null && pdfUri == null)
            return;

        final Intent pdfViewIntent = getDataAndTypePDFIntent(pdfUri);
        // setPackage limits resolution to that single package, so startActivity throws
        // ActivityNotFoundException when the package is absent, instead of showing a chooser.
        pdfViewIntent.setPackage("com.adobe.reader");

        try {
            context.startActivity(pdfViewIntent);
            // Returning after a successful launch means the dialog is built only in the not-found
            // case.
            return;
        } catch (ActivityNotFoundException e) {
            // no existe Adobe Reader en el telefono
            try {
                final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialogBuilder
                        .setMessage("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only one branch runs, with isAmazonDevice() checked before isSamsungDevice();
                                // each branch hands openStore a primary link and a fallback.
                                if(StoreHelper.isAmazonDevice()) {
                                    final String storeLink = "amzn://apps/android?p=com.adobe.reader";
                                    final String fallBack = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                    StoreHelper.openStore(context, storeLink, fallBack);
                                } else if(StoreHelper.isSamsungDevice()) {
                                    final String storeLink = StoreHelper.getStoreId("com.adobe.reader");
                                    final String fallBack = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    StoreHelper.openStore(context, storeLink, fallBack);
                                } else {
                                    final String storeLink = "market://details?id=com.adobe.reader";
                                    final String fallBack = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                    StoreHelper.openStore(context, storeLink, fallBack);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining only dismisses the dialog; nothing else is launched.
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.create().show();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries any installed viewer first. If no activity accepts the launch, it hands the same URI
     * to openUsingAdobe, so the store prompt is the last resort.
     */
    void openUsingGenericViewer(final Context context, final Uri pdfUri) {
        if(context == null && pdfUri == null)
            return;

        final Intent pdfViewIntent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(pdfViewIntent);
        } catch(ActivityNotFoundException e) {
            openUsingAdobe(context, pdfUri);
        }
    }

    /**
     * Entry point that each call runs in full: if the resource string is empty it returns
     * silently, and otherwise it copies the asset again and opens it.
     */
    public void runIntent(Context context) {
        // This one name is used both to open the asset and to name the copy in the files
        // directory.
        final String packageAssetName = context.getApplicationContext().getResources().getString(R.string.Pdf53508_pdf);
        if(packageAssetName.isEmpty()) {
            // no existe ningun pdf con este resource por lo tanto salir.
            return;
        } else {
            // si es la primera vez se crea la carpeta de trabajo.
            final boolean existsActivityFolder = createActivityFolder(context);

            // A false result means the working folder could not be made, and nothing is copied or
            // opened.
            if(existsActivityFolder) {
                // se copia el PDF desde assets.
                final File pdfProviderFile = new File(context.getFilesDir(), packageAssetName);

                final boolean pdfFileExist = createProviderFile(context, packageAssetName, pdfProviderFile);

                if(pdfFileExist) {
                    // getUriForFile maps the file to a content URI through the provider registered
                    // under this authority. It throws IllegalArgumentException if the file lies
                    // outside the paths that provider shares.
                    final Uri pdfUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", pdfProviderFile);

                    // This check launches nothing; it only chooses which open method runs first.
                    boolean isPDFReaderInstalled = isPDFReaderInstalled(context, pdfUri);
                    if(isPDFReaderInstalled) {
                        openUsingGenericViewer(context, pdfUri);
                    } else {
                        openUsingAdobe(context, pdfUri);
                    }
                }
            }
        }
    }
}
