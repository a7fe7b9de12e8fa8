// Stand-in for the okhttpfinal library (not served by any registry): only what this app calls.
package cn.finalteam.okhttpfinal;

/**
 * Told on the main thread how a request goes: onStart, then onSuccess with the response body or
 * onFailure, then onFinish.
 */
public class BaseHttpRequestCallback<T> {

    public void onStart() {
    }

    protected void onSuccess(T response) {
    }

    public void onFailure(int errorCode, String msg) {
    }

    public void onFinish() {
    }
}
