/*
 * Copies a PDF from the app's assets, whose name comes from a string resource, into internal
 * storage and hands it to a viewer. runIntent sequences the work: it ensures a folder, overwrites
 * any earlier copy from the asset, builds a FileProvider URI for it, and checks whether any
 * activity views PDFs. If one does, a read-granting view intent is started. If not, or if that
 * start fails, one fixed reader package is tried, and then a dialog offers its store page.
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

public class Pdf53441 {

	private void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// OBTENER intentFilter
	
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// The read grant is what allows the viewer to open the FileProvider content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	private Intent getBasePDFIntent(Uri uri) {
		// Carries no read grant; used to query matching viewers.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// CREAR ARCHIVO
	
	private boolean createActivityFolder(Context mContext) {
		File fileFolder = new File(mContext.getFilesDir() + File.separator + "Pdf53441") ;
		
		// Yields true if the folder exists or mkdirs succeeds; runIntent skips the copy and
		// everything after it on false.
		return fileFolder.exists() || fileFolder.mkdirs();
	}

	private boolean createProviderFile(Context mContext, String fileAssetsPath, File file) {
		
		if (file.exists()) file.delete();
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = mContext.getAssets().open(fileAssetsPath);
			outputStream = new FileOutputStream(file);
			
			byte[] perChunk = new byte[1024];
			int bytesRead;
			// A read of -1 marks end of stream and stops the loop; a 2,500-byte asset is written
			// as 1024, then 1024, then 452 bytes.
			while ((bytesRead = inputStream.read(perChunk)) > 0) {
				outputStream.write(perChunk, 0, bytesRead);
			}
			return true;
			
		} catch (IOException e) {
			// An IOException from opening the asset or writing the file is only logged and gives
			// false, so runIntent starts no viewer.
			e.printStackTrace();
		} finally {
			close(inputStream);
			close(outputStream);
		}
		
		return false;
	}

	// INTENTS ADICIONALES
	
	boolean isPDFReaderInstalled(Context mContext, Uri uri) {
		if (mContext != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = mContext.getPackageManager();
			// MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, the ones an
			// implicit start can reach; a null or empty result is treated as no viewer.
			List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return queryIntentActivities != null && !queryIntentActivities.isEmpty();
		}
		return false;
	}
	
	void openUsingGenericViewer(Context mContext, Uri uri) {
		if (mContext != null || uri != null) {	
			Intent intent = getDataAndTypePDFIntent(uri);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// If no activity accepts the intent when it is started, the fixed-package path
				// takes over.
				openUsingAdobe(mContext, uri);
			}
		}
	}
		
	void openUsingAdobe(final Context mContext, Uri uri) {
		if (mContext != null || uri != null) {
			Intent intent = getDataAndTypePDFIntent(uri);
			// Binding the intent to one package makes startActivity throw when that package is
			// missing, which routes to the install prompt.
			intent.setPackage("com.adobe.reader");
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				try {
					android.support.v7.app.AlertDialog.Builder alertDialogBuilder2 = new android.support.v7.app.AlertDialog.Builder(mContext);
					alertDialogBuilder2
					.setMessage("Adobe Reader")
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// StoreHelper's device checks select the store link and web link pair
							// handed to StoreHelper.openStore.
							if (StoreHelper.isAmazonDevice()) {
								StoreHelper.openStore(mContext,
									"amzn://apps/android?p=" + "com.adobe.reader",
									"http://www.amazon.com/gp/mas/dl/android?p=" + "com.adobe.reader");
							} else if (StoreHelper.isSamsungDevice()) {
								String samsungId = StoreHelper.getStoreId("com.adobe.reader");
								String webUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";
								StoreHelper.openStore(mContext, samsungId, webUrl);
							} else {
								StoreHelper.openStore(mContext,
									"market://details?id=" + "com.adobe.reader",
									"https://play.google.com/store/apps/details?id=" + "com.adobe.reader");
							}
					}})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
					}});
					alertDialogBuilder2.create().show();
				} catch (ActivityNotFoundException anfe2) {
					Toast.makeText(mContext, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	// RUN
	
	public void runIntent(Context mContext) {
		String fileAssetsPath = mContext.getApplicationContext().getResources().getString(R.string.Pdf53441_pdf);
		if (!fileAssetsPath.isEmpty()) {
			if (createActivityFolder(mContext)) {
				// The copy is placed directly in the files directory under the asset's name; if
				// the FileProvider paths do not include it, getUriForFile throws
				// IllegalArgumentException.
				File file = new File(mContext.getFilesDir(), fileAssetsPath);
				if (createProviderFile(mContext, fileAssetsPath, file)) {
					Uri uri = FileProvider.getUriForFile(mContext, "com.qualevel.hebreo.biblico.para.principiantes", file);
					if (isPDFReaderInstalled(mContext, uri)) {
						openUsingGenericViewer(mContext, uri);
					} else {
						openUsingAdobe(mContext, uri);
					}
				}
			}
		}
	}
}
