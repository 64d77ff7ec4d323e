package com.obrilor.ocrlibrary.natives;

import android.graphics.Bitmap;

/**
 * Loads ocrLibrary itself, like the other classes here, so its native methods resolve whichever
 * class is used first.
 */
public class ImageEnhancer {
    static {
        System.loadLibrary("ocrLibrary");
    }

    /**
     * EFFECT codes 100 to 102 are for imageEffect. They are numbered apart from the ENHANCE codes
     * 1 to 11, so the two ranges never collide.
     */
    public static final int EFFECT_BLACK_WHITE=100;     //黑白
    public static final int EFFECT_BRIGHTNESS=101;      //亮度
    public static final int EFFECT_CONTRAST=102;        //对比度

    public static final int ENHANCE_AINDANE=1;          //亮度保持的局部色彩设置
    public static final int ENHANCE_WTHE=2;             //精细灰度调整
    public static final int ENHANCE_GCEHistMod=3;       //全局直方图修改
    public static final int ENHANCE_LDR=4;              //线性动态范围调整
    public static final int ENHANCE_AGCWD=5;            //自适应伽马矫正与直方图分布
    public static final int ENHANCE_AGCIE=6;            //自适应增益控制
    public static final int ENHANCE_IAGCWD=7;           //基于信息的自适应增益控制
    public static final int ENHANCE_CELA=8;             //基于镜头照明的对比度增强
    public static final int ENHANCE_AIE=9;              //自适应图像增强
    public static final int ENHANCE_JHE=10;             //联合直方图均衡化
    public static final int ENHANCE_SEF=11;             //基于锐化的增强滤波

    /**
     * 调整图像对比度亮度黑白
     * @param effect 增强方法 EFFECT_BRIGHTNESS/EFFECT_BLACK_WHITE/EFFECT_CONTRAST
     * @param src 待处理的bitmap
     * @param dst 保存的bitmap
     * @param param1 effect=EFFECT_BRIGHTNESS时为亮度 1.0~1.5 effect=EFFECT_CONTRAST时为对比度2.0~2.8 effect=EFFECT_BLACK_WHITE时为保留的最小的灰色级0~90
     * @param param2 effect=EFFECT_BRIGHTNESS时为效果强度 0-255 effect=EFFECT_CONTRAST时为效果强度 0-255 effect=EFFECT_BLACK_WHITE时保留的最低白色级125~255
     */
    public static boolean imageEffect(int effect, Bitmap src, Bitmap dst, double param1,int param2) {
        // This convenience overload always passes isBGRSwitch = true. Call the six-argument form
        // to pass false.
        return imageEffect(effect, src, dst, param1, param2, true);
    }
    public static native boolean imageEffect(int effect, Bitmap src, Bitmap dst, double param1,int param2, boolean isBGRSwitch);
    /**
     *  图像增强
     * @param effect 增强方法 四种同时执行
     * @param src 待处理的bitmap
     * @param dst 存处理之后的bitmap
     * @param param1 0<=Param1<=3
     * @param isBGRSwitch 图像色彩空间是否为RGB
     */
    public static native boolean imageEnhance(int effect, Bitmap src, Bitmap dst,int param1 ,boolean isBGRSwitch);
}
