/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer through a content URI. runIntent runs the steps in order: read the asset name from a
 * string resource, ensure a folder exists, copy the asset, wrap the copy with FileProvider, then
 * launch it. If a default-category activity handles PDFs, it gets a VIEW intent that grants read
 * access. If there is none, or that launch fails, openUsingAdobe targets one reader package, and
 * if that package is absent it shows a dialog whose yes button opens the store chosen for the
 * device. No state is kept between calls.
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

public class Pdf53493 {
  /**
   * Safely close a {@link java.io.Closeable} resource.
   *
   * @param closeable resource to close
   */
  private void close(Closeable closeable) {
    // A null argument is ignored, so the finally block can pass streams that were never opened
    // because open() threw.
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private boolean createActivityFolder(Context context) {
    File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf53493");
    // Succeeds if the folder already exists or mkdirs creates it; a false return makes runIntent
    // stop before copying.
    return activityFolder.exists() || activityFolder.mkdirs();
  }

  /**
   * Copy asset file to provider path.
   *
   * @param context context to get assets
   * @param assetName name of asset file
   * @param toFile destination file
   * @return true if file is correctly copied, false otherwise.
   */
  private boolean createProviderFile(Context context, String assetName, File toFile) {
    boolean successful = true;
    // Removing an old copy first means every call rewrites the file from the asset.
    if (toFile.exists()) {
      toFile.delete();
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      in = context.getAssets().open(assetName);
      out = new FileOutputStream(toFile);
      byte buf[] = new byte[1024];
      int len;
      // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written as
      // 1024, 1024 and 452 bytes.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A failure to open the asset or write the file returns false, and runIntent then stops
      // without launching anything.
      successful = false;
    } finally {
      // Both streams are closed here whether the copy succeeded or not.
      close(in);
      close(out);
    }
    return successful;
  }

  /**
   * Used only for the handler query, so it carries no permission flag.
   */
  private Intent getBasePDFIntent(Uri fileUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(fileUri, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private Intent getDataAndTypePDFIntent(Uri fileUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(fileUri, "application/pdf");
    // The receiving app needs this grant to read the content URI produced by FileProvider.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  boolean isPDFReaderInstalled(Context context, Uri fileUri) {
    boolean isReaderInstalled = false;
    if (context != null) {
      Intent intent = getBasePDFIntent(fileUri);
      // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones
      // startActivity would consider for this implicit intent.
      List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      isReaderInstalled = activities != null && !activities.isEmpty();
    }
    return isReaderInstalled;
  }

  void openUsingAdobe(final Context context, Uri fileUri) {
    if (context == null && fileUri == null) return;

    Intent i = getDataAndTypePDFIntent(fileUri);
    // Restricting the intent to one package makes startActivity throw ActivityNotFoundException
    // when that app is not installed.
    i.setPackage("com.adobe.reader");
    try {
      context.startActivity(i);
    } catch (ActivityNotFoundException e) {
      try {
        // The dialog's yes button sends the user to a store listing, and no or cancel just
        // dismisses it.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage("Adobe Reader")
                .setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface d, int w) {
            // Send the user to the app store used on this device
            if (StoreHelper.isAmazonDevice()) {
              StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                      "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
            }
            else if (StoreHelper.isSamsungDevice()) {
              String samsungId = StoreHelper.getStoreId("com.adobe.reader");
              StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
            }
            else {
              StoreHelper.openStore(context, "market://details?id=com.adobe.reader",
                      "https://play.google.com/store/apps/details?id=com.adobe.reader");
            }
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        builder.create().show();
      } catch (ActivityNotFoundException e2) {
        Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  void openUsingGenericViewer(Context context, Uri fileUri) {
    if (context == null && fileUri == null) return;
    Intent i = getDataAndTypePDFIntent(fileUri);
    try {
      context.startActivity(i);
    } catch (android.content.ActivityNotFoundException e) {
      // If the general viewer cannot be started, the flow falls back to the single-package
      // attempt.
      openUsingAdobe(context, fileUri);
    }
  }

  public void runIntent(Context context) {
    String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf53493_pdf);
    // An empty resource string means no PDF is configured, so nothing happens.
    if (fileName.isEmpty()) return;
    if (!createActivityFolder(context)) return;
    File file = new File(context.getFilesDir(), fileName);
    if (!createProviderFile(context, fileName, file)) return;

    // getUriForFile requires this authority and the file's directory to be declared for the
    // FileProvider, otherwise it throws IllegalArgumentException.
    Uri fileUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", file);
    if (isPDFReaderInstalled(context, fileUri)) {
      openUsingGenericViewer(context, fileUri);
    }
    else {
      openUsingAdobe(context, fileUri);
    }
  }
}
