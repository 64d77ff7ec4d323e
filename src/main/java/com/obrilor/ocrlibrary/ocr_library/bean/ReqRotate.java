/*
 * Rotation request of an input path and an angle in degrees, both filled by Gson.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

public class ReqRotate extends BeanBase {
    private String input;
    private double angle;

    public String getInput() {
        return input;
    }

    public double getAngle() {
        return angle;
    }
}
