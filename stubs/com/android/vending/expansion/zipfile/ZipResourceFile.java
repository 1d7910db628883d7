// Stand-in for the APK expansion zip reader: reads the zip's entry table once and hands out a
// descriptor (file, offset, length) for each stored (uncompressed) entry, so the entry is read
// straight from the zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

public class ZipResourceFile {
    private static final String TAG = "ZipResourceFile";

    private final File mZipFile;

    /** Entry name to {data offset, size}, stored entries only. */
    private final HashMap<String, long[]> mEntries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipPath) throws IOException {
        Log.d(TAG, "open " + zipPath);
        mZipFile = new File(zipPath);
        try (ZipFile zip = ZipFile.builder().setFile(mZipFile).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if (entry.getMethod() == ZipArchiveEntry.STORED) {
                    mEntries.put(entry.getName(), new long[] { entry.getDataOffset(), entry.getSize() });
                }
            }
        }
    }

    /** The stored entry's descriptor, or null when the zip holds no such stored entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String path) {
        Log.d(TAG, "getAssetFileDescriptor " + path);
        long[] entry = mEntries.get(path);
        if (entry == null) {
            return null;
        }
        try {
            return new AssetFileDescriptor(
                    ParcelFileDescriptor.open(mZipFile, ParcelFileDescriptor.MODE_READ_ONLY), entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
