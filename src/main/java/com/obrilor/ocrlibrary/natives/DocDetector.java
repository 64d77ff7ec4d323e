/*
 * Exposes a single native call that maps a Bitmap to a DocDetectResult with four corners.
 */
package com.obrilor.ocrlibrary.natives;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.DocDetectResult;

public class DocDetector {
    static {
        System.loadLibrary("ocrLibrary");
    }

    public static native DocDetectResult detectDocKeyPoints(Bitmap bitmap);
}
