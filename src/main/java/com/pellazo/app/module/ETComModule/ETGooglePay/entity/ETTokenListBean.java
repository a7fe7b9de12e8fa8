/*
 * Plain mutable record for one token entry, holding the token id, a last-four value and three
 * integer codes, each exposed only through getters and setters.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.entity;

public class ETTokenListBean {
    private String tokenId;
    /**
     * Its accessors are getFPanLastFour and setFPanLastFour, so JavaBeans introspection names the
     * property "FPanLastFour", since it keeps the capital when the first two letters are
     * uppercase.
     */
    private String fPanLastFour;
    /**
     * These three ints default to 0 until set, so 0 cannot be told apart from an unset value.
     */
    private int serviceProvider;
    private int network;
    private int tokenStatus;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getFPanLastFour() {
        return fPanLastFour;
    }

    public void setFPanLastFour(String fPanLastFour) {
        this.fPanLastFour = fPanLastFour;
    }

    public int getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(int serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public int getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(int tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
