/*
 * Copies one bundled PDF asset into app-private storage and hands it to an outside viewer.
 * runIntent runs the steps in order: take the asset name from a string resource, ensure a folder
 * exists, copy the asset, expose the copy through a FileProvider content URI, then choose a
 * viewer. isPDFReaderInstalled picks the route. openUsingGenericViewer falls back to
 * openUsingAdobe, and that method shows a store dialog if its fixed package is missing. Nothing is
 * stored between calls, and every run replaces the copy.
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

public class Pdf53448 {

	/**
	 * Swallows close errors so that both finally-block calls in createProviderFile run, and a
	 * stream left null by an early failure is simply skipped.
	 */
	private void close(Closeable closeable)
	{
		if(closeable == null)
			return;

		try
		{
			closeable.close();
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context)
	{
		File activityPath = new File(context.getFilesDir() + File.separator + "Pdf53448");

		// True if the folder is present or mkdirs makes it; on false, runIntent returns before
		// touching the asset.
		return activityPath.exists() || activityPath.mkdirs();
	}

	/**
	 * Streams the named asset into fileProviderFile. Returns true when the copy completes and
	 * false after any IOException, for example when the asset does not exist.
	 */
	private boolean createProviderFile(Context context, String assetName, File fileProviderFile)
	{
		// Clears a copy from a previous run; the ignored delete result does not matter much
		// because the output stream below truncates the file anyway.
		if(fileProviderFile.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			fileProviderFile.delete();
		}

		InputStream myInput = null;
		OutputStream myOutput = null;

		try
		{
			myInput = context.getAssets().open(assetName);

			myOutput = new FileOutputStream(fileProviderFile);

			byte[] buffer = new byte[1024];

			int length;

			// The loop stops when read returns -1; a 3000-byte asset is written as 1024, 1024 and
			// 952 bytes.
			while((length = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, length);
			}

			// Returning here still passes through finally, so the streams are closed whether the
			// copy succeeds or fails.
			return true;
		}
		catch(IOException exception)
		{
			exception.printStackTrace();

			return false;
		}
		finally
		{
			close(myInput);
			close(myOutput);
		}
	}

	/**
	 * Only the resolver query uses this intent, so no permission flag is added.
	 */
	private Intent getBasePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// The viewer needs this read grant to open a content URI backed by private storage;
		// setFlags overwrites any flags set before.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri)
	{
		if (context != null)
		{
			Intent intent = getBasePDFIntent(uri);

			// MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT, matching
			// how startActivity resolves this implicit intent.
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if(list != null && ! list.isEmpty())
			{
				return true;
			}
		}

		return false;
	}

	void openUsingAdobe(Context context, Uri uri)
	{
		if (context == null && uri == null)
			return;

		Intent intent = getDataAndTypePDFIntent(uri);

		// With the package fixed, startActivity throws ActivityNotFoundException if that app is
		// not installed, which triggers the dialog branch.
		intent.setPackage("com.adobe.reader");

		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Adobe Reader is missing: offer to get it from the store
			try
			{
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// StoreHelper device checks decide which pair of store links goes to
						// openStore.
						if (StoreHelper.isAmazonDevice())
						{
							StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						}
						else if (StoreHelper.isSamsungDevice())
						{
							StoreHelper.openStore(context, StoreHelper.getStoreId("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
						}
						else
						{
							StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

				builder.create().show();

			}
			catch (ActivityNotFoundException anfe)
			{
				// Reached when building or showing the dialog throws ActivityNotFoundException.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}

	}

	void openUsingGenericViewer(Context context, Uri uri)
	{
		if (context == null && uri == null)
			return;

		Intent intent = getDataAndTypePDFIntent(uri);

		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// When nothing handles the intent, the fixed-package route is tried instead.
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context context)
	{
		// The resource value names the asset and also names the copy in the files directory; an
		// empty value stops the run.
		String fileProviderFileName = context.getApplicationContext().getResources().getString(R.string.Pdf53448_pdf);

		if(fileProviderFileName.isEmpty())
			return;

		if( ! createActivityFolder(context))
			return;

		File fileProviderFile = new File(context.getFilesDir(), fileProviderFileName);

		if( ! createProviderFile(context, fileProviderFileName, fileProviderFile))
			return;

		// getUriForFile throws IllegalArgumentException unless the authority matches a
		// FileProvider declared for this app and the file lies under one of its configured paths.
		Uri uri = FileProvider.getUriForFile(context,
				"com.qualevel.hebreo.biblico.para.principiantes",
				fileProviderFile);

		// A found viewer sends control to the generic route first; otherwise the fixed-package
		// route runs at once and may show the store dialog.
		if (isPDFReaderInstalled(context, uri))
		{
			openUsingGenericViewer(context, uri);
		}
		else
		{
			openUsingAdobe(context, uri);
		}
	}
}
