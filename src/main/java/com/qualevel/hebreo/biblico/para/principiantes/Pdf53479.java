/*
 * Copies one bundled PDF asset into the app's private files directory and opens it in a PDF viewer
 * through a FileProvider content URI. runIntent drives the steps: it reads the asset name from a
 * string resource, checks the class's folder, copies the asset with createProviderFile, then
 * builds the URI. If some activity answers a plain PDF view intent it calls
 * openUsingGenericViewer, otherwise openUsingAdobe. The Adobe path targets one reader package and,
 * when that is missing, offers a dialog that opens a store page. No state is kept between calls.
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

public
class Pdf53479
{
	/**
	 * Ignores null and prints an IOException instead of rethrowing, so the finally block cannot
	 * hide the copy result.
	 */
	private void close(final Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean createActivityFolder(final Context context)
	{	
		File dir = new File(context.getFilesDir() + File.separator + "Pdf53479");
	
		// True when the folder exists or is created now; runIntent stops on false.
		return dir.exists() || dir.mkdirs();
	}
	
	private boolean createProviderFile(final Context context, final String dstFileName, final File dstFile)
	{	
		if (dstFile.exists())
		{
			dstFile.delete();
		}
		InputStream is = null;
		OutputStream os = null;
		// The asset is opened under the destination file's own name, so the string resource must
		// name an existing asset.
		try
		{
			is = context.getAssets().open(dstFileName);
			os = new FileOutputStream(dstFile);
			final byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; a 2500-byte asset is written as 1024, 1024, then
			// 452 bytes.
			while ((length = is.read(buffer)) > 0) {
			    os.write(buffer, 0, length);
			}
			return true;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			close(is);
			close(os);
		}
	}
	
	private Intent getBasePDFIntent(final Uri uri)
	{	
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
	
	private Intent getDataAndTypePDFIntent(final Uri uri)
	{
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		// Grants the receiving viewer read access to the private file behind the content URI.
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
	
	boolean isPDFReaderInstalled(final Context context, final Uri uri)
	{	
		boolean result = false;
	
		if (context != null)
		{
			final Intent i = getBasePDFIntent(uri);
			// MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the ones
			// startActivity could pick.
			final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			result = list != null && !list.isEmpty();
		}
	
		return result;
	}
	
	void openUsingAdobe(final Context context, final Uri uri)
	{	
		if (context == null && uri == null)
		{
			return;
		}
	
		final Intent i = getDataAndTypePDFIntent(uri);
		// Limits resolution to one package, so startActivity throws ActivityNotFoundException when
		// it is absent.
		i.setPackage("com.adobe.reader");
		
		try
		{
			context.startActivity(i);
		}
		catch (final ActivityNotFoundException e)
		{
			// The positive button opens a store that StoreHelper's device checks choose.
			try
			{		
				final android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(context);
        	
				adb.setMessage("Adobe Reader").setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int which)
					{
						if (StoreHelper.isAmazonDevice())
						{
							final String url = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
							StoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", url);
						}
						else if (StoreHelper.isSamsungDevice())
						{
							final String samsungId = StoreHelper.getStoreId("com.adobe.reader");
							final String url = "http://www.samsungapps.com/topApps/search.as?q=PDF";
							StoreHelper.openStore(context, samsungId, url);
						}
						else
						{
							final String url = "https://play.google.com/store/apps/details?id=com.adobe.reader";
							StoreHelper.openStore(context, "market://details?id=com.adobe.reader", url);
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public final void onClick(final DialogInterface dialog, final int which)
					{
						dialog.cancel();
					}
				});
			
				adb.create().show();
			}
			catch (final ActivityNotFoundException ignore)
			{
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	void openUsingGenericViewer(final Context context, final Uri uri)
	{	
		if (context == null && uri == null)
		{
			return;
		}
	
		final Intent intent = getDataAndTypePDFIntent(uri);
		try
		{
			context.startActivity(intent);
		}
		catch (final ActivityNotFoundException ignore)
		{
			// Falls back to the targeted reader when no activity accepts this intent.
			openUsingAdobe(context, uri);
		}
	}
        
    public void runIntent(final Context context)
    {	
    	final String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf53479_pdf);
    	
    	// An empty resource value means no PDF is configured, so nothing opens.
    	if ("".equals(pdfFileName) || !createActivityFolder(context))
    	{
    		return;
    	}
    
    	final File destination = new File(context.getFilesDir(), pdfFileName);
    		
    	if (createProviderFile(context, pdfFileName, destination))
    	{
    		// The authority must match a FileProvider in the manifest whose paths cover this file,
    		// or getUriForFile throws.
    		final Uri pdf = FileProvider.getUriForFile(context, "com.qualevel.hebreo.biblico.para.principiantes", destination);
    		
    		if (isPDFReaderInstalled(context, pdf))
    		{
    			openUsingGenericViewer(context, pdf);
    		}
    		else
    		{
    			openUsingAdobe(context, pdf);
    		}
    	}
    }
}
