/*
 * Posts form-encoded requests for the Google Pay card flow: loading a customer's card list,
 * fetching an encrypted OPC for a card, wallet account and device, and saving a card's token id.
 * Each method builds RequestParams and posts to requestUrl plus its action path through
 * okhttpfinal's HttpRequest. It parses the JSON reply in the success callback and hands the
 * result, or an error message, to the caller's callback interface. All instances share one static
 * builder with 5-second timeouts, set up by the first constructor call. Replies arrive
 * asynchronously, so callers act on results only inside their callbacks.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.util;

import android.app.Activity;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.pellazo.app.module.ETComModule.ETGooglePay.entity.BankCardDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayHttpClient implements HttpCycleContext {

    private static final String LOCAL_URL = "http://192.168.1.72:8090/mba/";
    private static final String SIT_URL = "https://203.0.113.244:443/mba/";               //SITA
    private static final String UAT_URL = "https://203.0.113.233:443/mba/";               //UATA
    private static final String PROD_URL = "https://online.bank.example/mba/";             //PROD

    private static final String googlePayCardListUrl = "addToGoogleWallet.do?ActionMethod=cardListLoad&RestJson=Y";
    private static final String googlePayEncryptOpcUrl = "addToGoogleWallet.do?ActionMethod=processEncryptOpc&RestJson=Y";
    private static final String googlePayUpdateTokenIdUrl = "addToGoogleWallet.do?ActionMethod=updateTokenId&RestJson=Y";
    private static final String TAG = "GooglePayHttpClient";

    private static OkHttpClient mOkHttpClient;
    private static OkHttpClient.Builder mbuilder;
    private Activity mActivity;
    private String requestUrl;

    /**
     * Builds the shared timeout settings only once; later instances reuse them and keep just their
     * own activity and base URL.
     */
    public GooglePayHttpClient(Activity activity) {
        if (mOkHttpClient == null) {
            mbuilder = new OkHttpClient().newBuilder()
                    .connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(5 * 1000, TimeUnit.MILLISECONDS);

            //init
            mOkHttpClient = mbuilder.build();
        }
        this.mActivity = activity;
        // The setting mba.server.url points the client at another server, such as a local one.
        requestUrl = System.getProperty("mba.server.url", PROD_URL);
    }

    @Override
    public String getHttpTaskKey() {
        // The key comes from the activity's toString, so clients made with the same activity share
        // one key.
        return mActivity.toString();
    }

    /**
     * Loads the cards for cifNo and sends the session cookie as a form field, not a header; cards
     * reach onCardListLoaded as BankCardDto objects in reply order.
     */
    public void getCardListData(String cifNo, String cookie, final CardListCallBack callBack) {
        RequestParams params = new RequestParams();
        params.addFormDataPart("cifNo", cifNo);
        params.addFormDataPart("Cookie", cookie);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // requestUrl is joined to the action path with no separator, so a value given for
        // mba.server.url needs a trailing slash, as PROD_URL has.
        HttpRequest.post(requestUrl+ googlePayCardListUrl, params, mbuilder,  new BaseHttpRequestCallback<String>() {

            @Override
            protected void onSuccess(String response) {
                //创建一个集合，用来承载服务器传递过来的数据
                List<BankCardDto> bankCardDtoList = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONArray throws when cardList is missing or is not an array; the catch
                    // below then sends the message to onError instead of an empty list.
                    JSONArray jsonArray = jsonObject.getJSONArray("cardList");

                    //解析数据
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject objectResult = jsonArray.getJSONObject(i);

                        BankCardDto bankCardDto = new BankCardDto();

                        // getString throws if any key is absent, so one incomplete entry fails the
                        // whole list.
                        String cardNo = objectResult.getString("cardNo");
                        String expiryDate = objectResult.getString("expiryDate");
                        String holderName = objectResult.getString("holderName");
                        String cardFlag = objectResult.getString("cardFlag");
                        String appCode = objectResult.getString("appCode");
                        String tokenId = objectResult.getString("tokenId");

                        bankCardDto.setCardNo(cardNo);
                        bankCardDto.setExpiryDate(expiryDate);
                        bankCardDto.setHolderName(holderName);
                        bankCardDto.setCardFlag(cardFlag);
                        bankCardDto.setAppCode(appCode);
                        bankCardDto.setTokenId(tokenId);

                        //把该条数据添加到集合
                        bankCardDtoList.add(bankCardDto);
                    }

                    // Reached only after every entry has parsed; an empty cardList array gives an
                    // empty list here.
                    callBack.onCardListLoaded(bankCardDtoList);
                } catch (JSONException e) {
                    // The caller is told through onError; nothing is rethrown into the main thread.
                    callBack.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // A transport failure is printed and handed to the caller's onError.
                System.out.println("Error code: " + errorCode + ", Message: " + msg);
                callBack.onError(msg);
            }

            // Start and finish need no work; results go out only through onSuccess or onFailure.
            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Sends the card number with the wallet account and device ids; the reply's status and opc
     * come back as a two-entry map.
     */
    public void getProcessEncryptOpc(String cardNo, String clientWalletAccountID, String device_id, final EncryptOpcCallBack callBack) {
        RequestParams params = new RequestParams();
        params.addFormDataPart("cardNo", cardNo);
        params.addFormDataPart("clientWalletAccountID", clientWalletAccountID);
        params.addFormDataPart("clientDeviceID", device_id);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        HttpRequest.post(requestUrl + googlePayEncryptOpcUrl, params, mbuilder, new BaseHttpRequestCallback<String>() {


            @Override
            protected void onSuccess(String response) {
                //创建一个集合，用来承载服务器传递过来的数据
                Map<String, String> result = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives an empty string for a missing key, so only unparseable JSON
                    // reaches onError; for example, the reply {"status":"ok"} yields status "ok"
                    // and opc "".
                    String status = jsonObject.optString("status");
                    String opc = jsonObject.optString("opc");

                    result.put("status", status);
                    result.put("opc", opc);

                    callBack.onProcessEncryptOpcLoaded(result);

                } catch (JSONException e) {
                    callBack.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                System.out.println("Error code: " + errorCode + ", Message: " + msg);
                callBack.onError(msg);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }

        });
    }

    /**
     * Posts tokenId against cardNo and returns the status and tokenId fields of the reply, each
     * empty if absent.
     */
    public void updateTokenId(String cardNo, String tokenId, final UpdateTokenIdCallBack callBack) {
        RequestParams params = new RequestParams();
        params.addFormDataPart("cardNo", cardNo);
        params.addFormDataPart("tokenId", tokenId);
        params.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        HttpRequest.post(requestUrl + googlePayUpdateTokenIdUrl, params, mbuilder, new BaseHttpRequestCallback<String>() {

            @Override
            protected void onSuccess(String response) {
                //创建一个集合，用来承载服务器传递过来的数据
                Map<String, String> result = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    String responseTokenId = jsonObject.optString("tokenId");

                    result.put("status", status);
                    result.put("tokenId", responseTokenId);

                    callBack.onUpdateTokenIdLoaded(result);

                } catch (JSONException e) {
                    callBack.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                System.out.println("Error code: " + errorCode + ", Message: " + msg);
                callBack.onError(msg);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }
        });
    }


    /**
     * 下面是自定义的回调接口，作用类似于广播。
     * 用于在数据异步加载完成后执行相应的操作，如：更新UI等。
     */

    public interface CardListCallBack {
        /**
         * Gets the parsed cards; onError receives either a JSON parse message or the transport
         * failure message.
         */
        void onCardListLoaded(List<BankCardDto> list);

        void onError(String e);
    }

    public interface EncryptOpcCallBack {
        /**
         * The raw-typed map holds String values under the keys status and opc, so callers cast
         * what they read.
         */
        void onProcessEncryptOpcLoaded(Map map);
        void onError(String e);
    }

    public interface UpdateTokenIdCallBack {
        /**
         * The raw-typed map holds String values under the keys status and tokenId.
         */
        void onUpdateTokenIdLoaded(Map map);
        void onError(String e);
    }


}
