/*
 * Names fixed int indices for facial points, one public static field per chin, cheek, eyebrow,
 * eye, nose or mouth point. The fields are not final, so assigning one changes that index for
 * every later reader in the process.
 */
package com.obrilor.ocrlibrary.face;

/**
 * All values are distinct and the largest is 102, so a point array indexed with them needs at
 * least 103 entries.
 */
public class FaceData {
    public static int chinCenter        = 16; //下巴中心

    public static int chinLeft          = 14; //下巴左侧

    public static int chinRight         = 18; //下巴右侧

    public static int leftCheekEdgeCenter   = 4; //左脸颊边缘中心
    public static int rightCheekEdgeCenter  = 28; //右脸颊边缘中心

    public static int leftEyebrowUpperMiddle    = 35;//左眉毛上中部
    public static int leftEyebrowLeftCorner     = 33;//左眉毛左端
    public static int leftEyebrowLeftTopCorner  = 34;//左眉毛上左端
    public static int leftEyebrowRightTopCorner = 36;//左眉毛上右端
    public static int leftEyebrowRightCorner    = 37;//左眉毛右端
    public static int leftEyebrowLowerMiddle    = 65;//左眉毛下中部

    /**
     * Right-eyebrow values are not in left-to-right order: left corner 42, top points 39, 40 and
     * 41, right corner 38. Code must look each one up rather than step through a range.
     */
    public static int rightEyebrowUpperMiddle   = 40;//右眉毛上中部
    public static int rightEyebrowLeftCorner    = 42;//右眉毛左端
    public static int rightEyebrowLeftTopCorner = 39;//右眉毛上左端
    public static int rightEyebrowRightTopCorner= 41;//右眉毛上右端
    public static int rightEyebrowRightCorner   = 38;//右眉毛右端
    public static int rightEyebrowLowerMiddle   = 70;//右眉毛下中部

    public static int eyeCenter         = 43; //眼中心

    public static int leftEyeTop        = 72;   //左眼上
    public static int leftEyeBottom     = 73;   //左眼下
    public static int leftEyeLeftCorner = 52;   //左眼左
    public static int leftEyeRightCorner= 55;  //左眼右
    public static int leftEyeCenter     = 74;  //左眼中心

    public static int rightEyeTop       = 75; //右眼上
    public static int rightEyeBottom    = 76;   //右眼下
    public static int rightEyeLeftCorner= 58;  //右眼左
    public static int rightEyeRightCorner= 61;//右眼右
    public static int rightEyeCenter    = 77;//右眼中心

    public static int noseLeft          = 82;//鼻左
    public static int noseRight         = 83;//鼻右
    public static int noseTop           = 46;//鼻顶
    public static int noseLowerMiddle   = 49;  //鼻下中部


    public static int mouthUpperLipTop      = 87;//嘴上唇顶部
    public static int mouthUpperLipBottom   = 98;//嘴上唇底部
    public static int mouthLowerLipTop      = 102;//嘴下唇顶部
    public static int mouthLowerLipBottom   = 93;//嘴下唇底部
    public static int mouthLeftCorner       = 84;//嘴左端
    public static int mouthRightCorner      = 90;//嘴右端
}
