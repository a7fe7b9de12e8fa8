/*
 * Mutable, serializable holder for one bank card: its number, expiry, holder name and token
 * details, each stored and returned by plain getters and setters with no validation or conversion.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.entity;

import java.io.Serializable;

/**
 *
 * 银行卡实体
 *
 */
public class BankCardDto implements Serializable {

    private String cardNo;//卡号
    private String expiryDate;//有效期

    private String source;

    private String holderName;//持卡人
    private String cardFlag;
    private String appCode;
    private String tokenId;
    /**
     * Because its accessors are named getIsToken and setIsToken rather than isToken, JavaBeans
     * introspection reports this as a property called "isToken".
     */
    private boolean isToken;//是否增加token
    /**
     * Defaults to 0 until set, so an unset status reads the same as a stored 0.
     */
    private int tokenStatus;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getCardFlag() {
        return cardFlag;
    }

    public void setCardFlag(String cardFlag) {
        this.cardFlag = cardFlag;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Returns the primitive flag, which is false unless setIsToken(true) has been called.
     */
    public boolean getIsToken() {
        return isToken;
    }

    public void setIsToken(boolean isToken) {
        this.isToken = isToken;
    }

    public int getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(int tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
