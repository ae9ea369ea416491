package com.branetra.news.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads files, e.g. cached JSON: FileUtils.getInstance(context).read(file).asString().
 */
public class FileUtils {

    private static FileUtils instance;

    private FileUtils() {
    }

    /**
     * The context is not used. All callers share one instance, which holds no state.
     */
    public static FileUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }

    public FileContent read(File file) {
        return new FileContent(file);
    }

    /**
     * The content of one file, read when asked for.
     */
    public static class FileContent {
        private final File mFile;

        FileContent(File file) {
            mFile = file;
        }

        /**
         * @return the whole file as UTF-8 text
         * @throws IOException if the file is missing or cannot be read
         */
        public String asString() throws IOException {
            if (mFile == null) {
                throw new IOException("No file");
            }
            // A missing file makes FileInputStream throw FileNotFoundException, an IOException.
            // readInputStream closes the stream.
            return MiscUtils.readInputStream(mFile.getPath(), new FileInputStream(mFile));
        }
    }
}
