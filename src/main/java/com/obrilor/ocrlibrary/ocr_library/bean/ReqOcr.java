/*
 * Recognition request whose input path Gson fills without a setter.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

public class ReqOcr extends BeanBase {
    private String input;

    public String getInput() {
        return input;
    }
}
