/*
 * Copies one PDF from the app's assets into internal storage and opens it in another app.
 * runIntent drives the chain: it reads the asset name from a string resource, checks a folder,
 * makes a byte copy with createProviderFile, builds a FileProvider content URI, then runs a
 * PackageManager query. A match routes to openUsingGenericViewer. No match, or a failed generic
 * launch, routes to openUsingAdobe, which targets one reader package and otherwise offers a store
 * dialog through StoreHelper. The class keeps no state between calls.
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

public class Pdf53429 {
    /**
     * Returns true only when the copy reached end of stream with no IOException; any failure is
     * printed and yields false.
     */
    private boolean createProviderFile( Context context, String assetSourceName, File targetFile ) {
        if(targetFile.exists()) {
            targetFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        boolean result = false;
        try{
            in = context.getAssets().open(assetSourceName);
            out = new FileOutputStream( targetFile );
            // Copies in 1024-byte chunks: a 2500-byte asset reads as 1024, 1024 and 452, then -1
            // ends the loop. Writing only readCount bytes keeps the short last chunk free of
            // leftovers from the previous read.
            byte[] buffer = new byte[1024];
            int readCount = 0;
            while(( readCount = in.read( buffer )) > 0 ) {
                out.write( buffer, 0, readCount );
            }
            result = true;
        } catch( IOException ex ){
            ex.printStackTrace();
        } finally {
            // Runs on success and failure alike; both handles start null, so close can skip one
            // that never opened.
            close( in );
            close( out );
        }
        return result;
    }
    private void close( Closeable closeable ) {
        if( closeable == null ) {
            return;
        }
        try {
            closeable.close();
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
    }
    private Intent getBasePDFIntent( Uri uri ) {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( uri, "application/pdf" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        return intent;
    }
    /**
     * setFlags replaces all flags with FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving
     * app read the FileProvider URI. The query intent above needs no grant because nothing is
     * launched with it.
     */
    private Intent getDataAndTypePDFIntent( Uri uri ) {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( uri, "application/pdf" );
        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.addCategory(Intent.CATEGORY_DEFAULT );
        return intent;
    }
    private boolean createActivityFolder( Context c ) {
        File filesDirectory = new File( c.getFilesDir() + File.separator + "Pdf53429" );
        return (filesDirectory.exists() || filesDirectory.mkdirs());
    }

    boolean isPDFReaderInstalled( Context activity, Uri uri ) {
        if( activity != null ) {
            Intent intent = getBasePDFIntent( uri );

            PackageManager pm = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones
            // startActivity can resolve for this implicit intent; a null Context skips the query
            // and returns false.
            List<ResolveInfo> appList = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
            if( appList != null && !appList.isEmpty() ) {
                return true;
            }
        }

        return false;
    }
    /**
     * Restricts the launch to one reader package with setPackage. When that package is absent,
     * startActivity throws ActivityNotFoundException and a yes/no dialog is built instead. c is
     * final because the click listener captures it.
     */
    void openUsingAdobe( final Context c, Uri uri ) {
        if( c == null && uri == null ) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent( uri );
        intent.setPackage("com.adobe.reader");
        try{
            c.startActivity( intent );
        } catch( ActivityNotFoundException anfe ) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( c );
                builder.setMessage( "Adobe Reader" )
                        .setCancelable( true )
                        .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Device checks run in order and pick one openStore call, each
                                // passing a store-scheme URI followed by a web link.
                                if( StoreHelper.isAmazonDevice() ) {
                                    StoreHelper.openStore( c, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader" );
                                } else if( StoreHelper.isSamsungDevice() ) {
                                    String samsungId = StoreHelper.getStoreId( "com.adobe.reader" );
                                    StoreHelper.openStore( c, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF" );
                                } else {
                                    StoreHelper.openStore( c, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader" );
                                }
                            }} )
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
            } catch( ActivityNotFoundException anfe2 ) {
                Toast.makeText( c, R.string.market_not_installed, Toast.LENGTH_SHORT ).show();
            }
        }
    }
    /**
     * Tries any app that handles the PDF; ActivityNotFoundException hands the same URI to
     * openUsingAdobe.
     */
    void openUsingGenericViewer( Context c, Uri uri ) {
        if( c == null && uri == null ) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent( uri );

        try {
            c.startActivity( intent );
        } catch( ActivityNotFoundException anfe ) {
            openUsingAdobe( c, uri );
        }
    }
    /**
     * Each step returns silently on failure, so nothing launches for an empty asset name, a folder
     * mkdirs could not create, or an incomplete copy.
     */
    public void runIntent( Context c ) {
        String assetFileName = c.getApplicationContext().getResources().getString( R.string.Pdf53429_pdf );
        if( assetFileName.isEmpty() ) { return; }
        if( !createActivityFolder( c ) ) { return; }

        File exportFile = new File( c.getFilesDir(), assetFileName );
        boolean isCreateSuccessful = createProviderFile( c, assetFileName, exportFile );
        if( !isCreateSuccessful ) { return; }

        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for this authority.
        Uri contentUri = FileProvider.getUriForFile( c, "com.qualevel.hebreo.biblico.para.principiantes", exportFile );
        if( isPDFReaderInstalled( c, contentUri ) ) {
            openUsingGenericViewer( c, contentUri );
        } else {
            openUsingAdobe( c, contentUri );
        }
    }
}
