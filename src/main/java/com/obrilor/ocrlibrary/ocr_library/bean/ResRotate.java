/*
 * Result that holds the path of the rotated image written to disk.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

public class ResRotate extends BeanBase {
    private String output;

    public void setOutput(String output) {
        this.output = output;
    }
}
