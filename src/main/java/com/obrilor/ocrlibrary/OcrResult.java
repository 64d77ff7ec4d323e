/*
 * Immutable pair of the recognised string and a marked-up bitmap; the getters return the stored
 * references, so the caller shares the bitmap.
 */
package com.obrilor.ocrlibrary;

import android.graphics.Bitmap;

/**
 * The recognised text and a copy of the input with the text boxes drawn on it.
 */
public class OcrResult {
    private final String strRes;
    private final Bitmap boxImg;

    public OcrResult(String strRes, Bitmap boxImg) {
        this.strRes = strRes;
        this.boxImg = boxImg;
    }

    public String getStrRes() {
        return strRes;
    }

    public Bitmap getBoxImg() {
        return boxImg;
    }
}
