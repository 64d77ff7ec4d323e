/*
 * Declares native beauty filters in ocrLibrary. The whitening and smoothing calls take only
 * amounts and no buffer, so they act on image data held on the native side between storing a
 * bitmap and reading the result back.
 */
package com.obrilor.ocrlibrary.natives;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BeautyEffect {
    static {
        // Runs once, on first use of the class; a missing library throws UnsatisfiedLinkError
        // here.
        System.loadLibrary("ocrLibrary");
    }
    // 智能美颜
    public static native void jniStartBeauty(float smoothAmount, float brightenAmount);
    public static native boolean jniInitMagicBeautify(ByteBuffer descByteBuffer);//从byteBuffer缓冲区拿到数据
    public static native void jniUnInitMagicBeautify();


    // 分别传入原图bitmap，返回缓冲区，在该缓冲区操作后，根据返回缓冲区得到处理完的结果图
    public static native ByteBuffer jniStoreBitmapData(Bitmap sourceBmp);
    public static native Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer bf);

    // 在拿到处理完的结果图后记得要释放保存bitmap的buffer(jni层)
    public static native void jniFreeBitmapData(ByteBuffer bf);

    // 美白
    public static native void jniStartWhiteSkin(float brightenAmount);
    // 磨皮（网格磨皮）
    public static native void jniStartSkinSmooth(float smoothAmount);
}
