package com.obrilor.ocrlibrary.ocr_library.callback;

/**
 * T is the result type handed to onSuccess.
 */
public interface OnComCallback<T> {
    void onSuccess(T result);

    /**
     * Failures carry a code and message instead of a result.
     */
    void onFail(int code, String message);
}
