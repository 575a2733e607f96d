/*
 * Copies a PDF from the app's assets into internal storage and opens it in an outside viewer.
 * runIntent reads the asset name from the Pdf53424_pdf string, makes sure a Pdf53424 folder
 * exists, copies the asset into the files directory, and turns the copy into a content URI through
 * FileProvider. If the package manager finds a PDF handler, a generic view intent is tried;
 * otherwise one fixed reader package is targeted, and if it is missing a dialog leads to an app
 * store. Each run overwrites the previous copy.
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

public class Pdf53424 {

//prepare close function to do not throws exception

  private void close(Closeable c)
  {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //This function create the activity folder and return TRUE if it exists or was created or FALSE if not

  private boolean createActivityFolder (Context c) {
    File activity_folder = new File(c.getFilesDir() + File.separator + "Pdf53424");
    // Checking exists() first matters because mkdirs() returns false for a folder that already
    // exists.
    return activity_folder.exists() || activity_folder.mkdirs();
  }

  //This function copies the pdf from the assets into the file and returns TRUE if it was copied or FALSE if not

  private boolean createProviderFile(Context cn, String what_pdf, File filePath) {
    if (filePath.exists()) {
      filePath.delete();
    }
    InputStream is = null;
    OutputStream os = null;
    try {
      is = cn.getAssets().open(what_pdf);
      os = new FileOutputStream(filePath);
      byte[] buffer = new byte[1024];
      int length;
      // The loop stops when read() returns -1; only the bytes read are written, so a 2500-byte
      // asset is copied as 1024, 1024 and 452.
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Both streams are closed whether the copy worked or threw, and a failed close does not
      // change the already chosen return value.
      close(is);
      close(os);
    }
    return false;
  }

  private Intent getBasePDFIntent(Uri data) {

    Intent intent = new Intent(Intent.ACTION_VIEW);

    intent.setDataAndType(data, "application/pdf");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    return intent;
  }

  private Intent getDataAndTypePDFIntent(Uri data) {

    Intent intent = new Intent(Intent.ACTION_VIEW);

    intent.setDataAndType(data, "application/pdf");

    // This grant lets the receiving viewer read the FileProvider content URI; without it the
    // viewer could not open the file.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    return intent;
  }

  boolean isPDFReaderInstalled(Context context, Uri uri){

    boolean hasApp = false;

    if(context != null){

      Intent intent = getBasePDFIntent(uri);

      List<ResolveInfo> plist = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      if(plist != null && !plist.isEmpty())
        hasApp = true;
    }
    return hasApp;
  }

  void openUsingAdobe(Context context, Uri uri) {
    if (context != null && uri != null) {
      Intent intent = getDataAndTypePDFIntent(uri);
      // Limiting the intent to one package makes startActivity throw ActivityNotFoundException
      // when that package is absent, and that exception opens the install dialog.
      intent.setPackage("com.adobe.reader");
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        try {
          android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
          alert.setMessage("Adobe Reader")
              .setCancelable(true)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                  // The device checks in StoreHelper pick one of three pairs of links for the same
                  // reader package; the middle pair takes its first link from getStoreId.
                  if (StoreHelper.isAmazonDevice()) {
                    StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                  } else if (StoreHelper.isSamsungDevice()) {
                    final String samsungId = StoreHelper.getStoreId("com.adobe.reader");
                    StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                  } else {
                    StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                  }
                }
              })
              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              });
          alert.create().show();
        } catch (ActivityNotFoundException e1) {
          Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  void openUsingGenericViewer(Context context, Uri uri){
    if(context != null && uri != null){
      Intent intent = getDataAndTypePDFIntent(uri);
      try{
        context.startActivity(intent);
      }catch (ActivityNotFoundException e){
        // A launch failure here still drops to the fixed reader path, even if the earlier query
        // listed a viewer.
        openUsingAdobe(context, uri);
      }
    }
  }

  public void runIntent(Context c) {

    String what_pdf = c.getApplicationContext().getResources().getString(R.string.Pdf53424_pdf);

    // No PDF name in the resource means nothing is copied or opened.
    if (!what_pdf.isEmpty()){

      if(createActivityFolder(c)){

        File pdf_file = new File(c.getFilesDir(), what_pdf);

        if(createProviderFile(c, what_pdf, pdf_file)){

          // getUriForFile throws IllegalArgumentException if the provider under this authority
          // does not cover the files directory.
          Uri content_uri = FileProvider.getUriForFile(c, "com.qualevel.hebreo.biblico.para.principiantes", pdf_file);

          // When no viewer matches, the generic attempt is skipped and the fixed reader path runs
          // at once.
          if(isPDFReaderInstalled(c, content_uri)){

            openUsingGenericViewer(c, content_uri);

          }else{
            openUsingAdobe(c,content_uri);
          }
        }
      }
    }
  }
}
