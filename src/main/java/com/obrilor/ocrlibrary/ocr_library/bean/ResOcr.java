/*
 * Recognition result: the text found and the path of the image with its boxes drawn.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

public class ResOcr extends BeanBase {
    private String strRes;
    private String output;

    public void setStrRes(String strRes) {
        this.strRes = strRes;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
