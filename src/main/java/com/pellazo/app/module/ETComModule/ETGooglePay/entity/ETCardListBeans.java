/*
 * Wraps a single card list string, holding an empty string rather than null until it is set.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.entity;

public class ETCardListBeans {
    /**
     * Package-private, so same-package code can bypass the setter; a null passed to setCardList
     * replaces the empty default.
     */
    String cardList = "";

    public String getCardList() {
        return cardList;
    }

    public void setCardList(String cardList) {
        this.cardList = cardList;
    }
}
