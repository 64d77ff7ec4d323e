/*
 * Declares native face-point calls. init takes an AssetManager and a thread count, and both Bitmap
 * calls take a cpuMode flag, returning either FloatPoint coordinates or a new Bitmap.
 */
package com.obrilor.ocrlibrary.natives;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.FloatPoint;

public class FilterEffect {
    static {
        System.loadLibrary("ocrLibrary");
    }
    public static native boolean init(final AssetManager mgr, int thread);

    public static native FloatPoint[] detectFaceKeyPoints(Bitmap bitmap, boolean cpuMode);

    public static native Bitmap drawFaceKeyPoints(Bitmap bitmap, boolean cpuMode);
}
