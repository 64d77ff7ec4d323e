/*
 * Declares native Bitmap transforms in ocrLibrary: watermark overlay, resizing, encrypt and
 * decrypt pairs keyed by an image, an int or an order, and key-image creation. Every method is
 * static and returns a Bitmap, and the class keeps no Java-side state.
 */
package com.obrilor.ocrlibrary.natives;

import android.graphics.Bitmap;

public class ImageEngine {
    static {
        System.loadLibrary("ocrLibrary");
    }

    /**
     * These are the values for the order argument of encryptImageByOrder and decryptImageByOrder.
     * Java passes any int through to the native code unchecked.
     */
    public static final int ORDER_ALL = 3;
    public static final int ORDER_COL = 2;
    public static final int ORDER_ROW = 1;

    /**
     * 将bitmap2覆盖在bitmap1上
     */
    public static native Bitmap createWaterMarkImage(Bitmap bitmap1, Bitmap bitmap2, int x, int y, int threshold);

    /**
     * 重置图像
     */
    public static native Bitmap resizeImage(Bitmap bitmap, int width, int height);

    /**
     * 反色并按行倒置像素值
     */
    public static native Bitmap encryptImageByKeyImg(Bitmap bitmap, Bitmap key);

    /**
     * 反色并按行倒置像素值
     */
    public static native Bitmap decryptImageByKeyImg(Bitmap bitmap, Bitmap key);

    /**
     * 加密
     */
    public static native Bitmap encryptImageByKeyInt(Bitmap bitmap, int key);

    /**
     * 解密
     */
    public static native Bitmap decryptImageByKeyInt(Bitmap bitmap, int key);

    /**
     * 加密
     */
    public static native Bitmap encryptImageByOrder(Bitmap bitmap, int order,int scramble);

    /**
     * 解密
     */
    public static native Bitmap decryptImageByOrder(Bitmap bitmap, int order,int scramble);

    /**
     * 制作密钥
     */
    public static native Bitmap makeKeyImage(int width, int height);
}
