/*
 * Serves entries of GameActivity.mMainExpansionFile through a content URI. openAssetFile is the
 * only working operation. The query and write methods return null or 0, and onCreate has nothing
 * to set up.
 */
package com.pelvotia.gamelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * Serves the videos of the main expansion file to the players in expansion-file builds:
 * content://&lt;game_title&gt;.provider.VideoProvider/&lt;name&gt; opens &lt;name&gt; in the zip.
 */
public class VideoProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load. The zip is held by GameActivity, not opened
        // here.
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(uri.getLastPathSegment());
        // A name missing from the zip becomes FileNotFoundException carrying the full URI, so the
        // caller's open fails.
        if (afd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return afd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
