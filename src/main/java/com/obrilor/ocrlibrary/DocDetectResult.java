/*
 * Holds a quadrilateral as four FloatPoint corners plus an int width and height. Fields are public
 * and also have getters and setters, so they can be read or changed either way.
 */
package com.obrilor.ocrlibrary;

import java.io.Serializable;

public class DocDetectResult implements Serializable{
    public FloatPoint topLeft;//左上角
    public FloatPoint topRight;//右上角
    public FloatPoint bottomLeft;//左下角
    public FloatPoint bottomRight;//右下角

    /**
     * These are ints, unlike the float corners, and nothing here checks that the corners fall
     * within them.
     */
    public int width;
    public int height;

    /**
     * Arguments run top-left, top-right, bottom-left, bottom-right rather than clockwise, so
     * swapping the last two crosses the quad without any error. References are stored as given,
     * with no null check.
     */
    public DocDetectResult(FloatPoint topLeft, FloatPoint topRight, FloatPoint bottomLeft, FloatPoint bottomRight, int width, int height) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.width = width;
        this.height = height;
    }

    public FloatPoint getBottomLeft() {
        return bottomLeft;
    }

    public FloatPoint getBottomRight() {
        return bottomRight;
    }

    public int getHeight() {
        return height;
    }

    public FloatPoint getTopLeft() {
        return topLeft;
    }

    public FloatPoint getTopRight() {
        return topRight;
    }

    public int getWidth() {
        return width;
    }

    public void setBottomLeft(FloatPoint bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public void setBottomRight(FloatPoint bottomRight) {
        this.bottomRight = bottomRight;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTopLeft(FloatPoint topLeft) {
        this.topLeft = topLeft;
    }

    public void setTopRight(FloatPoint topRight) {
        this.topRight = topRight;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
