/*
 * Declares success and failure callbacks, each receiving the HttpApiUtil request concerned.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.util;

/**
 * HttpApiUtil 监听
 */
public interface HttpApiListener {

    public void success(HttpApiUtil api);

    public void failrure(HttpApiUtil api);

}
