/*
 * Holds the four corners of a detected region and the size of the image they were measured in, as
 * a plain mutable object that Gson serializes field by field.
 */
package com.obrilor.ocrlibrary;

/**
 * A four-cornered area of an image of the given width and height. Its fields carry the names of
 * ReqCrop's, so the JSON sent to Dart can be sent back to cropImage as it is.
 */
public class OcrArea {
    public float topLeftX;
    public float topLeftY;
    public float topRightX;
    public float topRightY;
    public float bottomLeftX;
    public float bottomLeftY;
    public float bottomRightX;
    public float bottomRightY;
    public int width;
    public int height;

    /**
     * The arguments run top left, top right, bottom left, bottom right, so the corners are not in
     * clockwise order.
     */
    public OcrArea(float topLeftX, float topLeftY, float topRightX, float topRightY,
                   float bottomLeftX, float bottomLeftY, float bottomRightX, float bottomRightY,
                   int width, int height) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.topRightX = topRightX;
        this.topRightY = topRightY;
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
        this.width = width;
        this.height = height;
    }
}
