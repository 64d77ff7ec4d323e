/*
 * File helper; clearFile deletes only regular files and leaves folders and missing paths
 * untouched.
 */
package com.obrilor.ocrlibrary.ocr_library.utils;

import java.io.File;

public class Utils {
    /**
     * Deletes the file at path, if there is one.
     */
    public static void clearFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
