/*
 * React Native bridge module that opens a card-list screen from JavaScript and later hands a token
 * back through a stored promise. openCardListVC reads cif, langCode, cookie and a cardList array,
 * copies each card's fields into BankCardDto objects while logging a masked card number, then
 * launches ETGooglePayViewActivity with the three string extras. The promise is not settled there;
 * a later resolve call from JavaScript settles it with the token.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay;

import android.content.Intent;
import android.util.Log;

import com.pellazo.app.module.ETComModule.ETGooglePay.entity.BankCardDto;
import com.pellazo.app.module.ETComModule.ETGooglePay.ui.ETGooglePayViewActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ETGooglePayModule extends ReactContextBaseJavaModule {
    private final ReactContext context;
    /**
     * Set by each openCardListVC call and settled only by resolve, so a new open call replaces any
     * promise still pending.
     */
    private Promise mPromise;

    public ETGooglePayModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void openCardListVC(ReadableMap readableMap, Promise promise) {

        this.mPromise = promise;

        String cif = readableMap.getString("cif");
        String langCode = readableMap.getString("langCode");
        ReadableArray cardList = readableMap.getArray("cardList");
        String cookie = readableMap.getString("cookie");

        List<BankCardDto> bankCards = new ArrayList<BankCardDto>();

        // cardList must be present in the map, and each element must be a map, since size, getMap
        // and getString are called on them directly.
        for (int i = 0; i < cardList.size(); i++) {
            BankCardDto bankCard = new BankCardDto();
            final ReadableMap map = cardList.getMap(i);

            final String appCode = map.getString("appCode");
            final String cardNo = map.getString("cardNo");
            final String cardFlag = map.getString("cardFlag");
            final String expiryDate = map.getString("expiryDate");
            final String holderName = map.getString("holderName");
            map.getString("psFlag");
            map.getString("prdNo");

            // Only the last four digits of the card number are logged
            final String maskedCardNo = (cardNo == null || cardNo.length() <= 4)
                    ? "****"
                    : "****" + cardNo.substring(cardNo.length() - 4);

            Log.d("ETGooglePayModule", "openCardListVC cardList i:" + i);
            // For example a cardNo of 4111111111111234 logs as ****1234, while a null cardNo or
            // one of four or fewer characters logs as ****.
            Log.d("ETGooglePayModule", "openCardListVC cardList CardNo:" + maskedCardNo);

            bankCard.setAppCode(appCode);
            bankCard.setCardNo(cardNo);
            bankCard.setCardFlag(cardFlag);
            bankCard.setExpiryDate(expiryDate);
            bankCard.setHolderName(holderName);

            bankCards.add(bankCard);
        }


        Intent intent = new Intent(context, ETGooglePayViewActivity.class);
        // The module holds an application context, not an Activity, so Android needs the new-task
        // flag to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cif", cif);
        intent.putExtra("langCode", langCode);
        intent.putExtra("cookie", cookie);
        context.startActivity(intent);


    }

    @ReactMethod
    public void resolve(String token) {
        // Throws if no openCardListVC call has stored a promise yet.
        mPromise.resolve(token);
    }

    @Nonnull
    @Override
    public String getName() {
        return "ETGooglePayModule";
    }


}
