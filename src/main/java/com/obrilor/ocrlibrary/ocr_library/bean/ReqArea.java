/*
 * Request that carries only the path of the input image.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

public class ReqArea extends BeanBase {
    private String input;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
