/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it through a
 * FileProvider content URI. runIntent drives the path: it reads the asset name from a string
 * resource, checks a folder, copies the file, builds the URI, then asks the package manager for
 * PDF handlers. With a handler, openUsingGenericViewer launches it and falls back to
 * openUsingAdobe if the launch fails. Without one, openUsingAdobe runs directly and, if its
 * package is missing, offers a store page in a dialog.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf53420
{
	/**
	 * Ignores null so a stream that never opened is skipped, and prints rather than rethrows so
	 * the second close in createProviderFile still runs.
	 */
	private void close(Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True if the folder exists or mkdirs succeeds; runIntent stops on false.
	 */
	private boolean createActivityFolder(Context context)
	{
		File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf53420");
		boolean isDirectoryCreated = activityFolder.exists();
		if (!isDirectoryCreated)
		{
			isDirectoryCreated = activityFolder.mkdirs();
		}
		return isDirectoryCreated;
	}

	// Copies the asset into a file that the FileProvider can share
	private boolean createProviderFile(Context context, String assetFilename, File providerFile)
	{
		InputStream is = null;
		OutputStream os = null;
		// Removes any earlier copy so each run writes a fresh file.
		if (providerFile.exists())
		{
			providerFile.delete();
		}
		try
		{
			try
			{
				is = context.getAssets().open(assetFilename);
				os = new FileOutputStream(providerFile);
				// A 2500-byte asset typically copies as reads of 1024, 1024 and 452; the next read
				// returns -1 and the method returns true.
				byte[] buffer = new byte[1024];
				while (true)
				{
					int length = is.read(buffer);
					if (length > 0)
					{
						os.write(buffer, 0, length);
					}
					else
					{
						return true;
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		finally
		{
			// Runs after either return, so both streams are closed before runIntent builds a URI
			// for the file.
			close(is);
			close(os);
		}
	}

	/**
	 * Differs from the launch intent only by lacking the read grant; used just to query for
	 * handlers.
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
		// The read grant lets the viewer read the provider URI; setFlags replaces earlier flags.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri)
	{
		if (context != null)
		{
			Intent intent = getBasePDFIntent(uri);
			// MATCH_DEFAULT_ONLY pairs with the DEFAULT category; one matching activity is enough
			// for true.
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null && !list.isEmpty())
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Limited to one package; if that package is absent, startActivity throws and a store prompt
	 * follows. A null context or URI returns silently.
	 */
	void openUsingAdobe(final Context context, Uri uri)
	{
		if (context == null || uri == null)
		{
			return;
		}
		Intent intent = getDataAndTypePDFIntent(uri);
		intent.setPackage("com.adobe.reader");
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setMessage("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						// StoreHelper checks run in order, Amazon then Samsung, with the Play
						// links for every other device.
						if (StoreHelper.isAmazonDevice())
						{
							StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						}
						else if (StoreHelper.isSamsungDevice())
						{
							String samsungId = StoreHelper.getStoreId("com.adobe.reader");
							StoreHelper.openStore(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
						}
						else
						{
							StoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});
				builder.create().show();
			}
			catch (ActivityNotFoundException e1)
			{
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Falls back to openUsingAdobe on a failed launch; that method never calls back here, so the
	 * two cannot loop.
	 */
	void openUsingGenericViewer(Context context, Uri uri)
	{
		if (context == null || uri == null)
		{
			return;
		}
		Intent intent = getDataAndTypePDFIntent(uri);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context context)
	{
		Resources resources = context.getApplicationContext().getResources();
		String assetFileName = resources.getString(R.string.Pdf53420_pdf);
		// An empty resource string stops the method before any file work.
		if (!"".equals(assetFileName))
		{
			boolean isFolderCreated = createActivityFolder(context);
			if (isFolderCreated)
			{
				// The FileProvider authority below must expose getFilesDir(), where the copy is
				// written, or getUriForFile throws.
				File dest = new File(context.getFilesDir(), assetFileName);
				boolean isCopied = createProviderFile(context, assetFileName, dest);
				if (isCopied)
				{
					Uri u = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", dest);
					boolean isReaderInstalled = isPDFReaderInstalled(context, u);
					if (isReaderInstalled)
					{
						openUsingGenericViewer(context, u);
					}
					else
					{
						openUsingAdobe(context, u);
					}
				}
			}
		}
	}
}
