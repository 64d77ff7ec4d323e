/*
 * Declares OCR entry points in ocrLibrary: model init, text-area detection, recognition, rotation
 * and four-corner cropping. Results come back as OcrArea or OcrResult, or as a boolean with a
 * caller-passed output Bitmap. setTextStrokeAndSolidColor returns nothing and takes no image, so
 * its only effect is state held on the native side.
 */
package com.obrilor.ocrlibrary.natives;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.OcrArea;
import com.obrilor.ocrlibrary.OcrResult;

/**
 * The two detectOcrArea overloads share their first seven parameter types and differ only in
 * count, nine against eight. An argument added or left out therefore selects the other native
 * method. cropImage takes corners in the order DocDetectResult's constructor uses.
 */
public class OcrEngine {
    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it passes this catch and class
        // initialization still fails. Only Exception subclasses are printed and swallowed.
        try {
            System.loadLibrary("ocrLibrary");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载模型文件
     */
    public static native boolean init(final AssetManager mgr, int thread);

    /**
     * 文本框检测
     */
    public static native OcrArea detectOcrArea(Bitmap bitmap, int maxSide,
                                              float iouMeshold, float ratio, float scale,
                                              int lineWidth, int lineHeight, int overSize, float scoreThresh);

    /**
     * 文本框检测
     */
    public static native OcrArea detectOcrArea(Bitmap bitmap, int minBoxSize, float boxThreshold,
                                              float scoreThreshold, float unclipRatio, int timeoutMs,
                                              int imgSize, float ratio);

    /**
     * 识别大图文本内容，结果图中画出文本框
     */
    public static native OcrResult detectBigImage(Bitmap bitmap, Bitmap outBitmap, int minBoxSize, int imgSize,
                                                  float boxThreshold, float scoreThreshold, float unclipRatio,
                                                  boolean useAngleCls, boolean useDirection, int timeoutMs);

    /**
     * 识别文本内容
     */
    public static native OcrResult detectText(Bitmap bitmap, Bitmap bitmapMask, int maxSideLen,
                                              int kernelSize, int dim, float boundaryRatio, float rec_score,
                                              float boxScoreThresh, boolean isVisualize, boolean isHandling,int threads);

    /**
     * 设置文本颜色
     */
    public static native void setTextStrokeAndSolidColor(long strokeColor, long solidColor);

    /**
     * 旋转图片
     */
    public static native boolean rotateImage(Bitmap bitmapIn, Bitmap bitmapOut, double angle);

    /**
     * 图片裁切
     */
    public static native boolean cropImage(Bitmap bitmapIn, Bitmap bitmapOut,
                                           float topLeftX, float topLeftY, float topRightX, float topRightY,
                                           float bottomLeftX, float bottomLeftY, float bottomRightX, float bottomRightY);
}
