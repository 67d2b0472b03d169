/*
 * Static helpers for streams, files, zip archives and preferences, built on one copy loop with an
 * 8 KiB buffer. readStream closes the stream it is given, while writeToFile leaves its input open.
 * That difference is what lets unzip write entry after entry from one ZipInputStream.
 */
package com.brasario.px.mobile.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    private FileUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure on close is dropped, so cleanup never hides the outcome of the work
                // before it.
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    public static void writeToFile(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read may return fewer bytes than the buffer holds and returns -1 only at the end, so
        // only the bytes read are written.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made first, since an entry may come before its directory
                    // entry in the archive.
                    file.getParentFile().mkdirs();
                    writeToFile(zip, file);
                }
            }
        }
    }

    /**
     * The file's text, or null when it is missing or can't be read.
     */
    public static String readFile(File file) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it also gives null.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decoded only after all bytes are in, so a multi-byte UTF-8 character split across
            // reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static SharedPreferences getSharedPreferences(Context context, String tag) {
        // The same name always returns the same preferences, so each BrasarioPX tag maps to one
        // file.
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }
}
