/*
 * Unpacks an archive by streaming it once: unzipIfPossible skips equal paths, tryUnzip turns any
 * IOException into a log entry, and unzip walks the entries in archive order, letting handleEntry
 * either make a folder or copy the entry's bytes out through writeEntry.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Log;

import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip archives (widget packages) into a folder beside them.
 */
public class ZipHelper {

    private static final String LOG_TAG = ZipHelper.class.getSimpleName();

    /**
     * Unpacks filePath into the folder targetPath. Does nothing when both paths are the same,
     * which is the case for every file whose name has no ".zip". The archive is kept.
     */
    public static void unzipIfPossible(String filePath, String targetPath) {
        if (!filePath.equals(targetPath)) {
            tryUnzip(filePath, targetPath);
        }
    }

    private static void tryUnzip(String filePath, String targetPath) {
        try {
            unzip(filePath, targetPath);
        } catch (IOException e) {
            // The caller is not told of the failure, and entries written before it stay on disk.
            Log.e(LOG_TAG, ":: tryUnzip ::", e);
        }
    }

    private static void unzip(String filePath, String targetPath) throws IOException {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(filePath));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // getNextEntry positions the shared stream at this entry, so handleEntry must read
                // it before the loop moves on.
                handleEntry(zipInputStream, entry, targetPath);
            }
        } finally {
            IOUtils.closeInputStream(zipInputStream);
        }
    }

    private static void handleEntry(InputStream zipInputStream, ZipEntry entry, String targetPath)
            throws IOException {
        // Entry names may hold subfolders, which are resolved under targetPath.
        File target = new File(targetPath, entry.getName());
        if (entry.isDirectory()) {
            FileHelper.createDirectory(target.getPath());
        } else {
            // Archives may omit folder entries or list files before them, so the parent is made
            // here too.
            FileHelper.createDirectory(target.getParent());
            writeEntry(zipInputStream, target);
        }
    }

    private static void writeEntry(InputStream zipInputStream, File target) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int length;
            // read stops at the end of the current entry, not of the archive.
            while ((length = zipInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            // Only the output is closed; the zip stream stays open for the next entry.
            IOUtils.closeOutputStream(outputStream);
        }
    }

}
