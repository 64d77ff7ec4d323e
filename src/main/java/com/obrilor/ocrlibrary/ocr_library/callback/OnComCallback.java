/*
 * Extends ResultCallback with success and failure handlers; failure carries an integer code and
 * message.
 */
package com.obrilor.ocrlibrary.ocr_library.callback;

import callback.ResultCallback;

public interface OnComCallback<T> extends ResultCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String message);
}
