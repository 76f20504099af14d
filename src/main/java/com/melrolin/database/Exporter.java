/*
 * Content provider that exposes the app's database file and the files in its download directory.
 * The first URI path segment, "download" or "database", picks the target; for downloads the last
 * segment is the file name. query lists the database, every download and a final row with the
 * total size. openFile returns descriptors and delete removes files. downloadFile keeps resolved
 * names inside the download directory by comparing canonical paths.
 */
package com.melrolin.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.melrolin.AbstractBridge;
import com.melrolin.App;

import files.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Exporter extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // A null URI deletes nothing and reports zero rows.
        if (uri == null) {
            return 0;
        }
        int ret;
        // Dispatches on the first path segment; a URI with no path segments makes get(0) throw
        // IndexOutOfBoundsException.
        switch (uri.getPathSegments().get(0)) {
            case "download":
                try {
                    // A name that resolves outside the download directory throws
                    // FileNotFoundException, which is reported as zero deletions.
                    File file = downloadFile(uri.getLastPathSegment());
                    // File.delete returns false for a missing file, which gives 0.
                    ret = file.delete() ? 1 : 0;
                } catch (FileNotFoundException e) {
                    ret = 0;
                }
                break;
            case "database":
                // Removes the database file itself, not rows inside it.
                File db = AbstractBridge.getDatabaseFile(getContext());
                ret = db.delete() ? 1 : 0;
                break;
            default:
                ret = 0;
        }
        return ret;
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
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // A null path, or a first segment other than download or database, falls through to return
        // null.
        if (path != null) {
            switch (uri.getPathSegments().get(0)) {
                case "download": {
                    File file = downloadFile(uri.getLastPathSegment());
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WRITE_ONLY);
                }
                case "database": {
                    File file = AbstractBridge.getDatabaseFile(getContext());
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WRITE_ONLY);
                }
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each row is a (name, kind) pair, where kind is "database", "download" or "size".
        MatrixCursor mc = new MatrixCursor(new String[]{"", ""});
        // database first, then the downloads, then the total size of all of them
        File db = AbstractBridge.getDatabaseFile(getContext());
        if (db.exists()) {
            mc.addRow(new Object[]{db.getName(), "database"});
        }
        long overall = 0L;
        // listFiles returns null when the directory is missing or is not a directory, so the loop
        // is skipped then; it is called again for the loop itself.
        if (App.getInstance() != null && App.getInstance().getDownloadDir() != null && App.getInstance().getDownloadDir().listFiles() != null) {
            for (File file : App.getInstance().getDownloadDir().listFiles()) {
                mc.addRow(new Object[]{file.getName(), "download"});
                overall += file.length();
            }
        }
        // The last row carries the total byte count in the name column, e.g. downloads of 300 and
        // 700 bytes plus FileUtils.size(db) of 4096 give "5096".
        mc.addRow(new Object[]{String.valueOf(overall + FileUtils.size(db)), "size"});
        return mc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static File downloadFile(String name) throws FileNotFoundException {
        File base = App.getInstance().getDownloadDir();
        File file = new File(base, name);
        try {
            // A null download directory falls back to the canonical path of the current directory.
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            // The trailing separator stops sibling directories from matching, e.g. base /data/dl
            // rejects /data/dl2/x, since "/data/dl2/x" does not start with "/data/dl/".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Canonical paths resolve ".." and symlinks, so a name like "../x" is compared by
            // where it actually lands.
            if (file.getCanonicalPath().startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            // fall through
        }
        // Both a failed canonicalisation and a path outside the base end here.
        throw new FileNotFoundException(name);
    }
}
