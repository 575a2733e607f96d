/*
 * Copies one bundled PDF asset, named by a string resource, into the app's private files directory
 * and asks the system to display it. runIntent drives the whole sequence: read the name, ensure a
 * folder exists, copy the asset, wrap the copy in a FileProvider content URI, then pick a viewer.
 * A resolver query decides whether to try any PDF viewer first or go straight to a launch
 * restricted to one fixed reader package. If that package is missing too, a dialog offers a store
 * page for it.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.annotation.SuppressLint;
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

public class Pdf53469 {

	/**
	 * Logs a close failure instead of throwing, so cleanup in a finally block cannot replace the
	 * copy's result; null is accepted because a stream may never have been opened.
	 */
	private void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + File.separator + "Pdf53469");
		return folder.exists() || folder.mkdirs();
	}

	/**
	 * Returns true only after the whole asset is written to out; any IOException while opening or
	 * copying gives false, and runIntent then stops before building a URI.
	 */
	private boolean createProviderFile(Context context, String asset, File out) {
		// Removes an older copy first; the result of delete is not checked, and FileOutputStream
		// truncates the file anyway.
		if (out.exists()) {
			out.delete();
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		boolean result;
		try {
			inputStream = context.getAssets().open(asset);
			outputStream = new FileOutputStream(out);
			byte[] buff = new byte[1024];
			int read;
			// read returns -1 at end of stream, which ends the loop; for a 2500-byte asset the
			// writes are 1024, 1024 and 452 bytes.
			while ((read = inputStream.read(buff)) > 0) {
				outputStream.write(buff, 0, read);
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			close(inputStream);
			close(outputStream);
		}

		return result;
	}

	/**
	 * Carries no read grant; used for the resolver query.
	 */
	private Intent getBasePDFIntent(Uri uri) {
		Intent result = new Intent(Intent.ACTION_VIEW);

		result.setDataAndType(uri, "application/pdf");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		return result;
	}

	/**
	 * Same view intent as the resolver query, plus a one-off read grant so the receiving app can
	 * open a content URI pointing into private storage.
	 */
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent result = new Intent(Intent.ACTION_VIEW);
		result.setDataAndType(uri, "application/pdf");
		result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		return result;
	}

	/**
	 * True when at least one default-category activity can view a PDF at this URI; a null context
	 * gives false without querying.
	 */
	boolean isPDFReaderInstalled(Context context, Uri uri) {
		boolean result = false;

		if (context != null) {
			Intent PDFintent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			@SuppressLint("InlinedApi") List<ResolveInfo> activities = packageManager.queryIntentActivities(PDFintent, PackageManager.MATCH_DEFAULT_ONLY);
			if (activities != null && !activities.isEmpty()) {
				result = true;
			}

		}

		return result;
	}

	void openUsingAdobe(final Context context, Uri contentUri) {

		if ((context != null) || (contentUri != null)) {
			final Intent PDFintent = getDataAndTypePDFIntent(contentUri);
			// Restricting the intent to one package means startActivity throws
			// ActivityNotFoundException when that app is absent, which leads to the store dialog.
			PDFintent.setPackage("com.adobe.reader");

			try {
				context.startActivity(PDFintent);
			} catch (ActivityNotFoundException e) {
				try {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							context);
					builder.setMessage("Adobe Reader")
							.setCancelable(true)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The store target depends on the StoreHelper device checks;
									// each call passes a store-scheme address first and a web
									// address second.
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
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					builder.create().show();
				} catch (ActivityNotFoundException e1) {
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Launches any matching viewer with the read grant; if none accepts the intent, it falls back
	 * to the fixed-package path.
	 */
	void openUsingGenericViewer(Context context, Uri contentUri) {

		if ((context != null) || (contentUri != null)) {
			Intent PDFintent = getDataAndTypePDFIntent(contentUri);
			try {
				context.startActivity(PDFintent);

			} catch (ActivityNotFoundException e) {
				openUsingAdobe(context, contentUri);
			}
		}
	}

	/**
	 * Each early return (empty name, folder failure, copy failure) ends the call silently with
	 * nothing shown to the user.
	 */
	public void runIntent(Context context) {
		String asset = context.getApplicationContext().getResources().getString(R.string.Pdf53469_pdf);
		if (asset.isEmpty()) {
			return;
		}

		if (!createActivityFolder(context)) {
			return;
		}

		File out = new File(context.getFilesDir(), asset);
		if (!createProviderFile(context, asset, out)) {
			return;
		}

		// getUriForFile needs this authority to match the declared provider and the file to lie
		// under one of its configured paths, otherwise it throws.
		Uri contentUri = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes",
				out);

		if (isPDFReaderInstalled(context, contentUri)) {
			openUsingGenericViewer(context, contentUri);
		} else {
			openUsingAdobe(context, contentUri);
		}
	}
}
