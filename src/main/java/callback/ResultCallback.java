/*
 * Callback for an asynchronous job, which ends in either onSuccess or onFail.
 */
package callback;

/**
 * T is the result type handed to onSuccess; failures carry a code and message instead.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String message);
}
