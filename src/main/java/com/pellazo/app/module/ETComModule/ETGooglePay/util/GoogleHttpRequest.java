/*
 * Describes the card-list request for the base class HttpApiUtil. It supplies the cifNo and Cookie
 * parameters and the full production URL, and its parser stores the reply's cardList field as a
 * raw string in mResponse.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.util;

import com.pellazo.app.module.ETComModule.ETGooglePay.entity.ETCardListBeans;

import org.json.JSONObject;

/**
 * Google Pay HTTP进一步封装
 */

public class GoogleHttpRequest extends HttpApiUtil {

    public ETCardListBeans mResponse = new ETCardListBeans();

    private static final String LOCAL_URL = "http://192.168.1.210:8090/mba/";
    private static final String SIT_URL = "https://203.0.113.233:443/mba/";               //SITA
    private static final String UAT_URL = "https://203.0.113.244:443/mba/";               //UATA
    private static final String PROD_URL = "https://online.bank.example/mba/";             //PROD

    private static final String googlePayCardListUrl = "addToGoogleWallet.do?ActionMethod=cardListLoad&RestJson=Y";
    private static final String TAG = "GooglePayHttpClient";

    public GoogleHttpRequest(String cifNo,String cookie) {
        addParams("cifNo", cifNo);
        addParams("Cookie", cookie);
    }

    @Override
    protected String getUrl() {
        return PROD_URL + googlePayCardListUrl;
    }

    @Override
    protected void parseData(JSONObject json) throws Exception {
        // optString yields an empty string when cardList is absent, so a reply without it still
        // parses and leaves an empty card list string.
        String cardList = json.optString("cardList");
        mResponse.setCardList(cardList);
    }
}
