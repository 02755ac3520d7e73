package com.qualarix.xscript.utils.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A target as an app would register it: keeps rows in memory and serves its authority as a file. */
public class ItemsProvider extends ContentProvider {

    /**
     * Shared by every instance and every test. Only insert sets it, so it holds the instance that
     * most recently took an insert.
     */
    static ItemsProvider lastCalled;

    /**
     * Set in attachInfo before the superclass call. getType and openFile read its authority, so
     * calling them before attach throws a NullPointerException.
     */
    ProviderInfo info;
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        this.info = info;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        lastCalled = this;
        ContentValues row = new ContentValues(values);
        // Stored per row so query can return it as column 1. Lifecycle rows never get a caller, so
        // that column is null for them.
        row.put("caller", XProxyProvider.getCallingPackageFor(this));
        rows.add(row);
        // The suffix is the row count after the add: the first insert into a fresh instance gives
        // /1 and the second gives /2.
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "caller"});
        for (ContentValues row : rows) {
            cursor.addRow(new Object[]{row.getAsString("name"), row.getAsString("caller")});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Ignores selection and arguments and merges the values into every row. The return value
        // is the count of all rows.
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = rows.size();
        rows.clear();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + info.authority;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return new String[]{"text/plain"};
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is named after the authority and rewritten on each call. Two targets with
        // different authorities therefore never share a file.
        File file = new File(getContext().getCacheDir(), info.authority);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(info.authority.getBytes());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri canonicalize(Uri url) {
        return url.buildUpon().appendQueryParameter("canonical", "1").build();
    }

    @Override
    public Uri uncanonicalize(Uri url) {
        // Removes the whole query, not only the "canonical" parameter. A round trip gives back the
        // original URI only if it had no query to begin with.
        return url.buildUpon().clearQuery().build();
    }

    @Override
    public boolean refresh(Uri uri, Bundle args, CancellationSignal cancellationSignal) {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return new Bundle();
    }

    void event(String name) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        rows.add(row);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        event("configurationChanged");
    }

    @Override
    public void onLowMemory() {
        event("lowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        event("trimMemory:" + level);
    }

    @Override
    public void shutdown() {
        event("shutdown");
    }

    /** A target whose lifecycle callbacks fail. */
    public static class Failing extends ItemsProvider {
        @Override
        void event(String name) {
            // Every lifecycle callback throws before it adds a row, so a Failing instance never
            // records an event.
            throw new IllegalStateException(name);
        }
    }
}
