/*
 * Shows the bank cards fetched for the cif passed in, with each card marked by whether Google
 * Wallet already holds a token for it, and refreshes that list when a token push or tokenization
 * returns. onCreate reads the cif, language and cookie extras, starts loadMbaData and sets labels
 * in the chosen language. loadMbaData lists the wallet's tokens through Tap and Pay, fetches the
 * cards over HTTP, then checks each card by its last four digits. Every card ends in exactly one
 * onResultByDigits call, and the last of those calls sorts the list, swaps in a new adapter and
 * hides the loading view. The list and language are kept in the ETGoogleTokenBean singleton, and
 * onActivityResult reads them back to mark a card tokenized after request code 3 or 4 succeeds.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellazo.app.module.ETComModule.ETGooglePay.adapter.CardListAdapter;
import com.pellazo.app.module.ETComModule.ETGooglePay.entity.BankCardDto;
import com.pellazo.app.module.ETComModule.ETGooglePay.entity.ETGoogleTokenBean;
import com.pellazo.app.module.ETComModule.ETGooglePay.entity.ETTokenListBean;
import com.pellazo.app.module.ETComModule.ETGooglePay.util.AlertDialogUtils;
import com.pellazo.app.module.ETComModule.ETGooglePay.util.GooglePayHttpClient;
import com.pellazo.mba.MainApplication;
import com.pellazo.mba.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the list state lives in instance fields and part in the static cardListCount and the
 * ETGoogleTokenBean singleton, so the order of the asynchronous callbacks below matters.
 */
public class ETGooglePayViewActivity extends Activity {

    /**
     * Empty list behind the first adapter, so the empty view can show while loading. Later
     * adapters are built over the list from the HTTP callback instead, and this list is never
     * filled.
     */
    private List<BankCardDto> sourceDataList = new ArrayList<BankCardDto>();
    private ListView sortListView;
    private CardListAdapter cardListAdapter;
    /**
     * Shown until loadingFinish swaps it for cardListviewParent once the card list is ready or has
     * failed.
     */
    private FrameLayout cardListviewLoading;
    private LinearLayout cardListviewParent;
    private static final String TAG = "GooglePay";
    /**
     * Tap and Pay status codes kept as strings. Int codes are turned into strings with
     * String.valueOf before the match, so 15002 matches "15002".
     */
    private static final String TAP_AND_PAY_NO_ACTIVE_WALLET = "15002";
    private static final String TAP_AND_PAY_TOKEN_NOT_FOUND = "15003";
    private static final String TAP_AND_PAY_INVALID_TOKEN_STATE = "15004";
    private static final String TAP_AND_PAY_ATTESTATION_ERROR = "15005";
    private static final String TAP_AND_PAY_UNAVAILABLE = "15009";
    private LinearLayout card_empty;
    private TextView card_back;
    private TextView card_emptyText;
    private Context context;
    private String walletId;
    /**
     * Overlay shown only while onActivityResult updates a card after a push or tokenize result.
     */
    private FrameLayout loadingLayout;
    /**
     * Number of per-card results received for the current card list. onCardListLoaded resets it to
     * 0, and onResultByDigits compares it before incrementing. It is static, so every instance of
     * this activity shares it.
     */
    private static int cardListCount;
    /**
     * Request codes matched in onActivityResult. Code 3 updates the token id on the server before
     * changing the list; code 4 only changes the list locally.
     */
    private static final int REQUEST_CODE_PUSH_TOKEN = 3;
    private static final int REQUEST_CODE_TOKENIZE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intent = getIntent();
        setContentView(R.layout.activity_googlepay_view);
        // initViews must run first because initValues writes into card_back, card_emptyText and
        // sortListView.
        initViews();
        initValues(intent);
        initListeners();

    }
    /**
     * Called once per load: from the last card result, from an empty card list, from a card-list
     * error, or after a token update.
     */
    private void loadingFinish() {
        cardListviewLoading.setVisibility(View.GONE);
        cardListviewParent.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        cardListviewLoading = findViewById(R.id.card_listview_loading);
        cardListviewParent = findViewById(R.id.card_listview_parent);
        loadingLayout = findViewById(R.id.loadingLayout);
        sortListView = findViewById(R.id.card_listview);
        card_back = findViewById(R.id.card_back);
        card_empty = findViewById(R.id.card_empty);
        card_emptyText = findViewById(R.id.card_emptyText);
    }


    /**
     * A missing extra arrives as null. A null langCode reaches the final else branch below,
     * because each check calls equals on the constant and never on langCode.
     */
    private void initValues(Intent intent) {
        String cif = intent.getStringExtra("cif");
        String langCode = intent.getStringExtra("langCode");
        String cookie = intent.getStringExtra("cookie");

        // Only starts the asynchronous token and card requests; their results arrive through
        // callbacks after this method returns.
        loadMbaData(langCode,cif,cookie);

        // CN gets Chinese labels and PT gets Portuguese labels. EN and every other code get
        // English labels.
        if ("CN".equals(langCode)) {
            card_back.setText("返回");
            card_emptyText.setText("沒有結果");

        } else if ("EN".equals(langCode)) {
            card_back.setText("Back");
            card_emptyText.setText("No result");
        } else if ("PT".equals(langCode)) {
            card_back.setText("Retornar");
            card_emptyText.setText("Sem resultados");
        } else {
            card_back.setText("Back");
            card_emptyText.setText("No result");
        }

        // This adapter only shows the empty state; onResultByDigits and onActivityResult replace
        // it with adapters over the loaded list.
        cardListAdapter = new CardListAdapter(this, sourceDataList, langCode);
        sortListView.setAdapter(cardListAdapter);
        sortListView.setEmptyView(card_empty);

        sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    /**
     * Records one card's token check and publishes the list on the last report. index is the
     * card's position in the list as the server returned it. The list is sorted only after every
     * card has reported, so each set(index) still reaches the card that was checked. With three
     * cards, the reports see cardListCount 0, 1 and 2. Only the third, where 2 equals 3 - 1, sorts
     * and shows the list. The test runs before the increment, so the count ends equal to the list
     * size.
     */
    void onResultByDigits(List<BankCardDto>cardList, String cardNo, int index, Boolean isTokenStatus, int tokenStatus, String tokenId) {
        Log.d(TAG , "onResultByDigits cardListCount：" + cardListCount);
        BankCardDto cardItem = cardList.get(index);
        cardItem.setIsToken(isTokenStatus);
        cardItem.setTokenStatus(tokenStatus);
        // The token id is written only for a tokenized card, so a card reported as not tokenized
        // keeps whatever id it already held.
        if(isTokenStatus) {
            cardItem.setTokenId(tokenId);
        }
        cardList.set(index, cardItem);
        if(cardListCount == cardList.size() -1) {
            String langCode = ETGoogleTokenBean.getInstance().getLangCode();
            runOnUiThread(() -> {
                // Compares card numbers as plain strings, not numbers. "1000" sorts before "99"
                // because '1' comes before '9'. Strings of equal length sort in numeric order.
                Collections.sort(cardList, new Comparator<BankCardDto>() {
                    @Override
                    public int compare(BankCardDto obj1, BankCardDto obj2) {
                        return obj1.getCardNo().compareTo(obj2.getCardNo());
                    }
                });
                // Builds a new adapter over the loaded list, replacing the earlier one, and runs
                // on the UI thread because report callbacks may arrive from other threads.
                cardListAdapter  = new CardListAdapter(context, cardList, langCode);
                sortListView.setAdapter(cardListAdapter);
                cardListAdapter.notifyDataSetChanged();
                // Stored so onActivityResult can update and redisplay the same list later.
                ETGoogleTokenBean.getInstance().setCardList(cardList);
                loadingFinish();
            });
        }
        cardListCount++;
    }

    /**
     * Wallet tokens are listed first and copied into tokenList. The per-card checks can then look
     * up the token id and state for any card the wallet reports as tokenized.
     */
    void loadMbaData(String langCode, String cifNo, String cookie) {
        Log.d(TAG , "loadMbaData start!!!!");
        // The language is saved in the singleton, and onResultByDigits and onActivityResult read
        // it back when they rebuild the adapter.
        ETGoogleTokenBean.getInstance().setLangCode(langCode);
        GooglePayHttpClient googlePayHttpClient = new GooglePayHttpClient(this);
        TapAndPayClient tapAndPayClient = TapAndPay.getClient(context);
        // Filled completely inside the listTokens callback before getCardListData is called, so
        // every per-card check sees the full token list.
        final List<ETTokenListBean> tokenList = new ArrayList<>();
        tapAndPayClient.listTokens().addOnCompleteListener(new OnCompleteListener<List<TokenInfo>>() {
            @Override
            public void onComplete(Task<List<TokenInfo>> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG , "loadMbaData listTokens success!!!!");
                    List<TokenInfo> listTokenInfos = task.getResult();
                    for (TokenInfo tokenInfo : listTokenInfos) {
                        String tokenId = tokenInfo.getIssuerTokenId();
                        String fPanLastFour = tokenInfo.getFpanLastFour();
                        int serviceProvider = tokenInfo.getTokenServiceProvider();
                        int network = tokenInfo.getNetwork();
                        int tokenStatus = tokenInfo.getTokenState();
                        Log.d(TAG , "loadMbaData listTokens tokenId:" + tokenId);
                        Log.d(TAG , "loadMbaData listTokens fPanLastFour:" + fPanLastFour);
                        Log.d(TAG , "loadMbaData listTokens ServiceProvider:" + serviceProvider);
                        Log.d(TAG , "loadMbaData listTokens Network:" + network);
                        Log.d(TAG , "loadMbaData listTokens TokenStatus:" + tokenStatus);
                        // Keeps the five token fields that the matching loop below compares or
                        // copies onto a card.
                        ETTokenListBean listTokenInfo = new ETTokenListBean();
                        listTokenInfo.setFPanLastFour(fPanLastFour);
                        listTokenInfo.setTokenId(tokenId);
                        listTokenInfo.setServiceProvider(serviceProvider);
                        listTokenInfo.setNetwork(network);
                        listTokenInfo.setTokenStatus(tokenStatus);
                        tokenList.add(listTokenInfo);
                    }
                    // Cards are requested only after listTokens succeeds. When listing fails, no
                    // card list is loaded.
                    googlePayHttpClient.getCardListData(cifNo, cookie, new GooglePayHttpClient.CardListCallBack() {
                        @Override
                        public void onCardListLoaded(List<BankCardDto> cardList) {
                            // Starts the report count over for this card list, so completion is
                            // judged against this list's size.
                            cardListCount = 0;
                            // With no cards nothing reports, so the empty list is shown at once.
                            if (cardList.isEmpty()) {
                                loadingFinish();
                            }
                            // Reports from isTokenized can come back in any order, so completion
                            // depends on the report count and not on which index arrives last.
                            for (int i = 0; i < cardList.size(); i++) {
                                BankCardDto bankCard = cardList.get(i);
                                String cardNo = bankCard.getCardNo();
                                int cardNoLength = cardNo.length();
                                // Copied into an effectively final local so the listener below can
                                // use it.
                                int index = i;
                                // Cards shorter than four characters send no request and report
                                // as not tokenized.
                                if(cardNoLength >= 4) {
                                    // A card number "12345678" gives digits "5678".
                                    String digits = cardNo.substring(cardNo.length() - 4);
                                    Log.d(TAG , "loadMbaData onCardListLoaded Start digits:" + digits);
                                    String appCode = bankCard.getAppCode();
                                    // App code "02" is checked as Visa, everything else as Mastercard
                                    int network = "02".equals(appCode) ? TapAndPay.CARD_NETWORK_VISA : TapAndPay.CARD_NETWORK_MASTERCARD;
                                    // The provider always matches the network here: Visa for app code
                                    // "02" and Mastercard otherwise.
                                    int serviceProvider = network == TapAndPay.CARD_NETWORK_VISA ? TapAndPay.TOKEN_PROVIDER_VISA : TapAndPay.TOKEN_PROVIDER_MASTERCARD;
                                    // Asks Tap and Pay whether a token exists for these last four
                                    // digits under the chosen network and provider.
                                    IsTokenizedRequest isTokenizedReq =
                                            new IsTokenizedRequest.Builder()
                                                    .setIdentifier(digits.trim())
                                                    .setNetwork(network)
                                                    .setTokenServiceProvider(serviceProvider)
                                                    .build();
                                    tapAndPayClient.isTokenized(isTokenizedReq)
                                            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                @Override
                                                public void onComplete(Task<Boolean> task) {
                                                    if (task.isSuccessful()) {
                                                        Log.d(TAG , "getResultByDigits isTokenized Successful digits:"+ digits);
                                                        Log.d(TAG , "getResultByDigits isTokenized Successful getResult:"+ String.valueOf(task.getResult()));
                                                        // Only the boolean result is known here. The token
                                                        // id and state come from the matching loop below.
                                                        boolean isToken = task.getResult();
                                                        Log.d(TAG, "getResultByDigits isTokenized index-" + index + " isTokenRes:"+isToken);
                                                        if(isToken) {
                                                            // Takes the first wallet token whose last four
                                                            // digits match and whose provider and network are
                                                            // both Mastercard or both Visa. Any later match is ignored.
                                                            // Without a match the card reports as not tokenized.
                                                            boolean matched = false;
                                                            for (ETTokenListBean tokenItem : tokenList) {
                                                                String fPanLastFour = tokenItem.getFPanLastFour();
                                                                String tokenId = tokenItem.getTokenId();
                                                                int tokenServiceProvider = tokenItem.getServiceProvider();
                                                                int tokenNetwork = tokenItem.getNetwork();
                                                                int tokenStatus = tokenItem.getTokenStatus();
                                                                Log.d(TAG,"getResultByDigits isTokenized check tokenItem-fPan/serPro/netWork/tokenId/tokenStatus:"+ fPanLastFour + ":" + tokenServiceProvider+":"+tokenNetwork+":"+tokenId+":"+tokenStatus);
                                                                // The match uses the token's own provider and
                                                                // network, and requires only that they agree with
                                                                // each other. They are not compared with the network
                                                                // used in this card's request.
                                                                if (digits.equals(fPanLastFour) && tokenServiceProvider == TapAndPay.TOKEN_PROVIDER_MASTERCARD && tokenNetwork == TapAndPay.CARD_NETWORK_MASTERCARD) {
                                                                    Log.d(TAG,"getResultByDigits masterCard isTokenized check Successful");
                                                                    onResultByDigits(cardList,cardNo,index, true, tokenStatus, tokenId);
                                                                    matched = true;
                                                                    break;
                                                                }
                                                                // Same rule as the Mastercard check, applied to Visa
                                                                // tokens.
                                                                if (digits.equals(fPanLastFour) && tokenServiceProvider == TapAndPay.TOKEN_PROVIDER_VISA && tokenNetwork == TapAndPay.CARD_NETWORK_VISA) {
                                                                    Log.d(TAG,"getResultByDigits VISA isTokenized check Successful");
                                                                    onResultByDigits(cardList,cardNo,index, true, tokenStatus, tokenId);
                                                                    matched = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!matched) {
                                                                // Not tokenized is reported with token status -1 and
                                                                // an empty token id.
                                                                onResultByDigits(cardList,cardNo,index,false, -1, "");
                                                            }
                                                        }else {
                                                            onResultByDigits(cardList,cardNo,index,false, -1, "");
                                                        }
                                                    } else {
                                                        // The status code is logged and shown in the toast
                                                        // below.
                                                        ApiException apiException = (ApiException) task.getException();
                                                        Log.d(TAG, "getResultByDigits isTokenized apiException digits:" + digits);
                                                        Log.d(TAG, "getResultByDigits isTokenized apiException:" + apiException.getStatusCode());
                                                        // A failed check shows a toast and reports the card
                                                        // as not tokenized.
                                                        Toast.makeText(ETGooglePayViewActivity.this.context ,"tapAndPayClient isTokenized apiException: "+ apiException.getStatusCode(), Toast.LENGTH_SHORT).show();
                                                        onResultByDigits(cardList,cardNo,index,false, -1, "");
                                                    }
                                                }
                                            });

                                } else {
                                    onResultByDigits(cardList,cardNo,index,false, -1, "");
                                }
                            }
                        }
                        @Override
                        public void onError(String errorMessage) {
                            // The card list is left empty, so once the list container shows, the
                            // empty view appears.
                            Log.d(TAG, "loadMbaData Error occurred: " + errorMessage);
                            // The empty list shows its "no result" text.
                            loadingFinish();
                        }
                    });



                } else {
                    // Reached when listTokens fails, so no card list is requested for this load.
                    ApiException apiException = (ApiException) task.getException();
                    Log.d(TAG , "getResultByDigits listTokens apiException:" + apiException.getStatusCode());
                    // Only the no-active-wallet code opens the download dialog. Every other code
                    // goes to the else branch.
                    if (TAP_AND_PAY_NO_ACTIVE_WALLET.equals(String.valueOf(apiException.getStatusCode()))) {
                        Log.d(TAG , "getResultByDigits listTokens StatusCode:" + TAP_AND_PAY_NO_ACTIVE_WALLET);
                        AlertDialogUtils alertDialogUtils = AlertDialogUtils.getInstance();
                        // Dialog texts follow the same language rule as the labels: CN, then PT,
                        // and English for every other code.
                        String title = "CN".equals(langCode) ? "提示" : "PT".equals(langCode) ? "Lembrete" : "Reminder";
                        String message = "CN".equals(langCode) ? "請下載最新版本的 Google Wallet." : "PT".equals(langCode) ? "Por favor carregue a versão atualizada da Carteira do Google" : "Please download the latest version of Google Wallet.";
                        String buttonText1 = "CN".equals(langCode) ? "取消" : "PT".equals(langCode) ? "Cancelar" : "cancel";
                        String buttonText2 = "CN".equals(langCode) ? "去下載" : "PT".equals(langCode) ? "Download" : "download";
                        // The dialog is shown first, and its button handler is then registered on
                        // the AlertDialogUtils singleton.
                        AlertDialogUtils.showConfirmDialog(ETGooglePayViewActivity.this.context, title, message, buttonText1, buttonText2);
                        alertDialogUtils.setOnButtonClickListener(new AlertDialogUtils.OnButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(AlertDialog alertDialog) {
                                alertDialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // A market: URI opens the Play Store page for the given package
                                // when a store app can handle it.
                                intent.setData(Uri.parse("market://details?id=" + "com.google.android.apps.gmoney"));
                                try {
                                    ETGooglePayViewActivity.this.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Toast.makeText(ETGooglePayViewActivity.this.context, "Please download the latest version of Google Play", Toast.LENGTH_SHORT).show();
                                }
                                // The activity finishes whether or not the store page opened.
                                ETGooglePayViewActivity.this.finish();
                            }
                            @Override
                            public void onNegativeButtonClick(AlertDialog alertDialog) {
                                alertDialog.dismiss();
                                ETGooglePayViewActivity.this.finish();
                            }
                        });
                    }else {
                        // Passes the status code as a string to the React module's resolve and
                        // shows it in a toast. loadingFinish is not called on this path, so the
                        // loading frame stays visible.
                        MainApplication.GetReactAppNativePkg().etGooglePayModule.resolve(String.valueOf(apiException.getStatusCode()));
                        Toast.makeText(ETGooglePayViewActivity.this.context,"tapAndPayClient listTokens apiException: "+ apiException.getStatusCode() , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The back label closes the activity without returning a result.
     */
    private void initListeners() {
        card_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ETGooglePayViewActivity.this.finish();
            }
        });
    }

    /**
     * Both handled request codes read the card number, language and card list from
     * ETGoogleTokenBean. The card list there is set only after every card of a load has reported,
     * or after an earlier update here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult Received from requestCode: " + requestCode);
        Log.d(TAG, "onActivityResult Received from resultCode: " + resultCode);

        if (requestCode == REQUEST_CODE_PUSH_TOKEN) {
            if (resultCode == Activity.RESULT_OK) {
                // The new token id comes from the result intent and is sent to the server with the
                // stored card number.
                String tokenId =  intent.getStringExtra("extra_issuer_token_id");
                String cardNo = ETGoogleTokenBean.getInstance().getCardNo();
                String langCode = ETGoogleTokenBean.getInstance().getLangCode();
                List<BankCardDto> cardList = ETGoogleTokenBean.getInstance().getCardList();
                Log.d(TAG, "onActivityResult Received from pushToken tokenId: " + tokenId);
                Log.d(TAG, "onActivityResult ETGoogleTokenBean cardNo: " + cardNo);
                Log.d(TAG, "onActivityResult ETGoogleTokenBean langCode: " + langCode);
                GooglePayHttpClient googlePayHttpClient = new GooglePayHttpClient(ETGooglePayViewActivity.this);
                // Overlay stays visible until the update callback hides it on success, failure or
                // error.
                loadingLayout.setVisibility(View.VISIBLE);
                googlePayHttpClient.updateTokenId(cardNo , tokenId, new GooglePayHttpClient.UpdateTokenIdCallBack() {
                    @Override
                    public void onUpdateTokenIdLoaded(Map map) {
                        String cardStatus = (String)map.get("status");
                        String tokenId = (String)map.get("tokenId");
                        // The list changes only when the server answers with status "Y" and a card
                        // number is stored. The tokenId from the response is not used below.
                        if("Y".equals(cardStatus) && !"".equals(cardNo)) {
                            // Every card whose number equals the stored number is marked tokenized
                            // with token status 0. A duplicate number marks each duplicate.
                            for(int i = 0 ; i < cardList.size() ; i++) {
                                BankCardDto cardItem = cardList.get(i);
                                if(cardNo.equals(cardItem.getCardNo())) {
                                    Log.d(TAG, "GooglePayHttpClient updateTokenId cardList item token status:" + cardItem.getIsToken());
                                    cardItem.setIsToken(true);
                                    cardItem.setTokenStatus(0);
                                    cardList.set(i, cardItem);
                                }
                            }
                            // Re-sorts and rebuilds the adapter exactly as onResultByDigits does,
                            // then hides both the overlay and the loading frame.
                            runOnUiThread(() -> {
                                Collections.sort(cardList, new Comparator<BankCardDto>() {
                                    @Override
                                    public int compare(BankCardDto obj1, BankCardDto obj2) {
                                        return obj1.getCardNo().compareTo(obj2.getCardNo());
                                    }
                                });
                                cardListAdapter  = new CardListAdapter(ETGooglePayViewActivity.this.context, cardList, langCode);
                                sortListView.setAdapter(cardListAdapter);
                                cardListAdapter.notifyDataSetChanged();
                                ETGoogleTokenBean.getInstance().setCardList(cardList);
                                loadingLayout.setVisibility(View.GONE);
                                loadingFinish();
                            });
                        } else {
                            // Any other server status leaves the list unchanged and only hides the
                            // overlay.
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "updateTokenId Error occurred: " + errorMessage);
                        // On an error the list is left unchanged and only the overlay is hidden.
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            } else if (TAP_AND_PAY_NO_ACTIVE_WALLET.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult pushToken was TAP_AND_PAY_NO_ACTIVE_WALLET");
            } else if (TAP_AND_PAY_TOKEN_NOT_FOUND.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult pushToken was TAP_AND_PAY_TOKEN_NOT_FOUND");
            } else if (TAP_AND_PAY_INVALID_TOKEN_STATE.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult pushToken was TAP_AND_PAY_INVALID_TOKEN_STATE");
            } else if (TAP_AND_PAY_ATTESTATION_ERROR.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult pushToken was TAP_AND_PAY_ATTESTATION_ERROR");
            } else if (TAP_AND_PAY_UNAVAILABLE.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult pushToken was TAP_AND_PAY_UNAVAILABLE");
            } else {
                // Any other result code ends here, including RESULT_CANCELED, which is 0.
                Log.d(TAG, "ActivityResult pushToken was null");
            }
        }else if (requestCode == REQUEST_CODE_TOKENIZE) {
            if (resultCode == Activity.RESULT_OK) {
                String tokenId =  intent.getStringExtra("extra_issuer_token_id");
                String cardNo = ETGoogleTokenBean.getInstance().getCardNo();
                String langCode = ETGoogleTokenBean.getInstance().getLangCode();
                List<BankCardDto> cardList = ETGoogleTokenBean.getInstance().getCardList();
                Log.d(TAG, "onActivityResult Received from tokenize tokenId: " + tokenId);
                Log.d(TAG, "onActivityResult ETGoogleTokenBean cardNo: " + cardNo);
                Log.d(TAG, "onActivityResult ETGoogleTokenBean langCode: " + langCode);
                // The overlay is shown and then hidden again in the block below. Because
                // onActivityResult runs on the main thread, runOnUiThread runs that block straight
                // away.
                loadingLayout.setVisibility(View.VISIBLE);
                // Marks each card matching the stored number as tokenized with token status 0, the
                // same as the push path.
                for(int i = 0 ; i < cardList.size() ; i++) {
                    BankCardDto cardItem = cardList.get(i);
                    if(cardNo.equals(cardItem.getCardNo())) {
                        Log.d(TAG, "GooglePayHttpClient updateTokenId cardList item token status:" + cardItem.getIsToken());
                        cardItem.setIsToken(true);
                        cardItem.setTokenStatus(0);
                        cardList.set(i, cardItem);
                    }
                }
                // Same sort, adapter swap and singleton update as the push path, so both flows
                // leave the list in the same order.
                runOnUiThread(() -> {
                    Collections.sort(cardList, new Comparator<BankCardDto>() {
                        @Override
                        public int compare(BankCardDto obj1, BankCardDto obj2) {
                            return obj1.getCardNo().compareTo(obj2.getCardNo());
                        }
                    });
                    cardListAdapter  = new CardListAdapter(ETGooglePayViewActivity.this.context, cardList, langCode);
                    sortListView.setAdapter(cardListAdapter);
                    cardListAdapter.notifyDataSetChanged();
                    ETGoogleTokenBean.getInstance().setCardList(cardList);
                    loadingLayout.setVisibility(View.GONE);
                    loadingFinish();
                });
            } else if (TAP_AND_PAY_NO_ACTIVE_WALLET.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult tokenize was TAP_AND_PAY_NO_ACTIVE_WALLET");
            } else if (TAP_AND_PAY_TOKEN_NOT_FOUND.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult tokenize was TAP_AND_PAY_TOKEN_NOT_FOUND");
            } else if (TAP_AND_PAY_INVALID_TOKEN_STATE.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult tokenize was TAP_AND_PAY_INVALID_TOKEN_STATE");
            } else if (TAP_AND_PAY_ATTESTATION_ERROR.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult tokenize was TAP_AND_PAY_ATTESTATION_ERROR");
            } else if (TAP_AND_PAY_UNAVAILABLE.equals(String.valueOf(resultCode))) {
                Log.d(TAG, "ActivityResult tokenize was TAP_AND_PAY_UNAVAILABLE");
            } else {
                // Any other tokenize result code, including RESULT_CANCELED, only logs and leaves
                // the list unchanged.
                Log.d(TAG, "ActivityResult tokenize was null");
            }
        }
    }

}
