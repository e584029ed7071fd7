/*
 * Answers content://com.example.dateninja.share/<name> for share(): opens the picture that share()
 * wrote to getCacheDir()/share, read-only, so the app the player picks can read it.
 */
package com.cymenix.dateninja;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files only through openFile; query and insert return null, and delete and update return
 * 0, so nothing can be listed or changed through it.
 */
public class ShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; the provider keeps no state to set up.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(new File(getContext().getCacheDir(), "share"), uri.getLastPathSegment());
        // The mode the caller asks for is not used; the descriptor is opened read-only in every
        // case.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
