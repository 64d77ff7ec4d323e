/*
 * Declares native portrait tools: model loading, matting, region detection that returns Box
 * arrays, cropping by two corner points, layout and background change. Some calls return only a
 * boolean and take output Bitmaps, while others return new objects. init takes an int flag for GPU
 * use, not a boolean.
 */
package com.obrilor.ocrlibrary.natives;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.Box;

public class MobileMatting {
    static {
        // Loads the library on first use of the class, before any native call here can bind.
        System.loadLibrary("ocrLibrary");
    }

    /**
     * 加载模型文件
     */
    public static native boolean init(AssetManager assetManager, int useGPU);

    /**
     * 抠图
     */
    public static native boolean matting(Bitmap sourceBitmap, Bitmap destBitmap);

    /**
     * 检测人像区
     */
    public static native Box[] detect(Bitmap bitmap, double scaleSize, double thresholdValue);

    /**
     * 裁剪有效区
     */
    public static native Bitmap cropRect(Bitmap bitmap, int x1, int y1, int x2, int y2);

    /**
     * 贴图
     */
    public static native Bitmap makeTypesettingPhoto(Bitmap destBitmap, int bgUseRed, int bgUseGreen,
                                                     int bgUseBlue, int bgUseAlpha, long bgColor,
                                                     long bianColor, int shadowWidth);

    /**
     * 更换背景
     */
    public static native boolean changeBg(long changeBgSwitch, Bitmap bm1, Bitmap bm2, Bitmap bm3);
}
