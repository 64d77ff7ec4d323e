/*
 * Crop request that Gson decodes from Dart's JSON: an input path, the frame size the corners refer
 * to, and four corner points. Fields missing from the JSON stay 0.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

/**
 * Corner coordinates are in an image of width x height, which may be a scaled view of the input.
 */
public class ReqCrop extends BeanBase {
    /**
     * Only Gson sets this field, and Gson needs no setter.
     */
    private String input;
    /**
     * Size of the frame the corners are measured in: a corner at (15, 20) in a 60 x 80 frame over
     * a 120 x 160 image is pixel (30, 40) of the image.
     */
    private int width;
    private int height;
    /**
     * The corner names match OcrArea's fields, so the JSON of a detected area decodes straight
     * into this request.
     */
    private float topLeftX;
    private float topLeftY;
    private float topRightX;
    private float topRightY;
    private float bottomLeftX;
    private float bottomLeftY;
    private float bottomRightX;
    private float bottomRightY;

    public String getInput() {
        return input;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeftX(float topLeftX) {
        this.topLeftX = topLeftX;
    }

    public float getTopLeftY() {
        return topLeftY;
    }

    public void setTopLeftY(float topLeftY) {
        this.topLeftY = topLeftY;
    }

    public float getTopRightX() {
        return topRightX;
    }

    public void setTopRightX(float topRightX) {
        this.topRightX = topRightX;
    }

    public float getTopRightY() {
        return topRightY;
    }

    public void setTopRightY(float topRightY) {
        this.topRightY = topRightY;
    }

    public float getBottomLeftX() {
        return bottomLeftX;
    }

    public void setBottomLeftX(float bottomLeftX) {
        this.bottomLeftX = bottomLeftX;
    }

    public float getBottomLeftY() {
        return bottomLeftY;
    }

    public void setBottomLeftY(float bottomLeftY) {
        this.bottomLeftY = bottomLeftY;
    }

    public float getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRightX(float bottomRightX) {
        this.bottomRightX = bottomRightX;
    }

    public float getBottomRightY() {
        return bottomRightY;
    }

    public void setBottomRightY(float bottomRightY) {
        this.bottomRightY = bottomRightY;
    }
}
