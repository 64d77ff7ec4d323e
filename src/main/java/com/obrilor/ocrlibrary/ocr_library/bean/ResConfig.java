/*
 * Result serialized for Dart: a configs list and a detected area. The default Gson leaves out a
 * null field.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

import com.obrilor.ocrlibrary.OcrArea;

import java.util.List;

public class ResConfig extends BeanBase {
    private List<Object> configs;
    private OcrArea resArea;

    public void setConfigs(List<Object> configs) {
        this.configs = configs;
    }

    public void setResArea(OcrArea resArea) {
        this.resArea = resArea;
    }
}
