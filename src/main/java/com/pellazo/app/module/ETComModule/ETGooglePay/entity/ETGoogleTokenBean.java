package com.pellazo.app.module.ETComModule.ETGooglePay.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the Google Pay card screen: its language, the card being added and the card list
 * last shown.
 */
public class ETGoogleTokenBean {
    private static final ETGoogleTokenBean instance = new ETGoogleTokenBean();

    private String langCode;
    private String cardNo = "";
    private List<BankCardDto> cardList = new ArrayList<>();

    public static ETGoogleTokenBean getInstance() {
        return instance;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public List<BankCardDto> getCardList() {
        return cardList;
    }

    public void setCardList(List<BankCardDto> cardList) {
        this.cardList = cardList;
    }
}
