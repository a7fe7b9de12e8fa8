/*
 * Binds a list of BankCardDto records to card rows whose labels follow a language code, and starts
 * adding a card to Google Pay when a row's add button is tapped. getView inflates or reuses a row
 * through ViewHolder, fills in the labels, card type, network image and token state, then calls
 * initListeners to attach a click handler for that card. A click runs a chain of asynchronous
 * steps: get the active wallet id, then the stable hardware id, then ask GooglePayHttpClient for
 * an opaque payment card, and finally call tokenize or pushTokenize on TapAndPayClient. The shared
 * loadingLayout field is shown when a click starts and hidden when the chain reaches its last call
 * or fails. The context is cast to Activity for the HTTP client and both TapAndPay calls, so it
 * must be an Activity.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.adapter;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pellazo.app.module.ETComModule.ETGooglePay.entity.BankCardDto;
import com.pellazo.app.module.ETComModule.ETGooglePay.entity.ETGoogleTokenBean;
import com.pellazo.app.module.ETComModule.ETGooglePay.util.GooglePayHttpClient;
import com.pellazo.mba.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;

public class CardListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Used to inflate rows, load drawables, show Toasts and create the TapAndPay client, and cast
     * to Activity inside the click chain.
     */
    private Context mContext;
    /**
     * Rows shown by the list. getCount and getItem index straight into it, and updateListView
     * replaces the whole reference.
     */
    private List<BankCardDto> list;
    private static final String TAG = "GooglePay";
    /**
     * Request code handed to pushTokenize so the hosting Activity can tell which call a returned
     * result belongs to; it must differ from REQUEST_CODE_TOKENIZE and from any other request code
     * that Activity uses.
     */
    private static final int REQUEST_CODE_PUSH_TOKEN = 3;
    private static final int REQUEST_CODE_TOKENIZE = 4;
    /**
     * Found again from the clicked view's root on every click and then used by all later callbacks
     * to hide the spinner. Only one field serves every row, so the most recent click's lookup is
     * the one in use.
     */
    private FrameLayout loadingLayout;
    /**
     * "CN" and "PT" select localized texts in getView; any other value, including null, falls back
     * to English.
     */
    private String langCode;

    /**
     * Keeps the given list reference rather than a copy, so later changes to that list show after
     * the next notifyDataSetChanged.
     */
    public CardListAdapter(Context mContext, List<BankCardDto> list, String langCode) {
        this.mContext = mContext;
        this.list = list;
        this.langCode = langCode;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when updateListView swaps in a
        // list with a different order.
        return position;
    }
    
    /**
     * Replacing the reference and notifying makes the ListView call getView again for every
     * visible row, so each row is rebuilt from the new data.
     */
    public void updateListView(List<BankCardDto> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder is either newly built for an inflated row or read back from a recycled row's
        // tag; both paths leave it non-null before binding.
        ViewHolder holder = null;
        final BankCardDto cardListItem = list.get(position);

        // A null convertView means the ListView has no recycled row to offer, so a row is inflated
        // and its child views are looked up once and cached.
        if (convertView == null) {
            holder = new ViewHolder();

            // Passing parent with false lets the row take its layout params from the ListView
            // without being attached to it, since the ListView attaches rows itself.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.google_pay_card_list_item, parent, false);

            // Initiates card_imgView
            holder.card_imgView = convertView.findViewById(R.id.card_imgView);
            // Initiates card_No
            holder.card_No = convertView.findViewById(R.id.card_No);
            // Initiates card_holderNameLabel
            holder.card_holderNameLabel = convertView.findViewById(R.id.card_holderNameLabel);
            // Initiates card_holderName
            holder.card_holderName = convertView.findViewById(R.id.card_holderName);
            // Initiates card_expiryDateLabel
            holder.card_expiryDateLabel = convertView.findViewById(R.id.card_expiryDateLabel);
            // Initiates card_expiryDate
            holder.card_expiryDate = convertView.findViewById(R.id.card_expiryDate);
            // Initiates card_cardTypeLabel
            holder.card_cardTypeLabel = convertView.findViewById(R.id.card_cardTypeLabel);
            // Initiates card_cardType
            holder.card_cardType = convertView.findViewById(R.id.card_cardType);
            // Initiates Add to Google Wallet Button
            holder.card_BtnParent = convertView.findViewById(R.id.card_BtnParent);
            // Initiates google_wallet_icon
            holder.google_wallet_icon = convertView.findViewById(R.id.google_wallet_icon);

            // card_LabelParent holds the "added" text that replaces the add button once a card has
            // a usable token.
            holder.card_LabelParent = convertView.findViewById(R.id.card_LabelParent);
            holder.card_addText3 = convertView.findViewById(R.id.card_addText3);

            // Storing the holder as the tag lets a later getView with this recycled row skip every
            // findViewById call.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The two card-type texts are picked per language here and chosen by the card flag further
        // down.
        String credit_card_type = "";
        String debit_card_type = "";
        // Every language branch sets the same three labels, the added text and the wallet icon, so
        // a recycled row never keeps another language's texts.
        if ("CN".equals(langCode)) {
            holder.card_holderNameLabel.setText("持卡人姓名");
            holder.card_expiryDateLabel.setText("到期日");
            holder.card_cardTypeLabel.setText("卡類別");
            credit_card_type = "信用卡";
            debit_card_type = "借記卡";
            holder.card_addText3.setText("已新增至 Google Pay");
            holder.google_wallet_icon.setBackground(mContext.getResources().getDrawable(R.mipmap.ic_pay_cn_2));
        } else if ("PT".equals(langCode)) {
            // Holder names longer than 7 characters, for example an 8-character name, set both the
            // name and its label to text size 12; a name of exactly 7 characters keeps the
            // layout's size.
            if (cardListItem.getHolderName().length() > 7) {
                holder.card_holderName.setTextSize(12);
                holder.card_holderNameLabel.setTextSize(12);
            }
            holder.card_holderNameLabel.setText("Nome do títular do cartão");
            holder.card_expiryDateLabel.setText("Data de Validade");
            holder.card_cardTypeLabel.setText("Tipo de cartão");
            credit_card_type = "Cartão de Crédito";
            debit_card_type = "Cartão de Débito";
            holder.card_addText3.setText("Adicionado ao Google Pay");
            holder.google_wallet_icon.setBackground(mContext.getResources().getDrawable(R.mipmap.ic_pay_pt_2));
        } else {
            holder.card_holderNameLabel.setText("Cardholder Name");
            holder.card_expiryDateLabel.setText("Expiry Date");
            holder.card_cardTypeLabel.setText("Card Type");
            credit_card_type = "Credit Card";
            debit_card_type = "Debit Card";
            holder.card_addText3.setText("Added to Google Pay");
            holder.google_wallet_icon.setBackground(mContext.getResources().getDrawable(R.mipmap.ic_pay_en_2));
        }

        // Flag "C" shows the credit text and "D" the debit text; any other flag, or null, clears
        // the field so a recycled row does not show the previous card's type.
        if ("C".equals(cardListItem.getCardFlag())) {

            holder.card_cardType.setText(credit_card_type);
        } else if ("D".equals(cardListItem.getCardFlag())) {

            holder.card_cardType.setText(debit_card_type);
        } else {
            holder.card_cardType.setText("");
        }

        // The app code picks the network image. "03" and "02" are the same codes the click chain
        // maps to Mastercard and Visa. An unknown code sets resource 0, which clears the
        // background so a recycled row drops its old image.
        if ("03".equals(cardListItem.getAppCode())) {

            holder.card_imgView.setBackgroundResource(R.mipmap.mstc);
        } else if ("05".equals(cardListItem.getAppCode())) {

            holder.card_imgView.setBackgroundResource(R.mipmap.unic);
        } else if ("02".equals(cardListItem.getAppCode())) {

            holder.card_imgView.setBackgroundResource(R.mipmap.visad);
        } else {
            holder.card_imgView.setBackgroundResource(0);
        }

        // Show the add button unless the card already has an active token
        if (cardListItem.getIsToken() && cardListItem.getTokenStatus() != 3) {
            // A card with isToken true and any token status other than 3 shows the added label
            // instead of the button. A card with no token, or one whose status is 3, keeps the
            // button, and these are the two cases the click chain splits on.
            holder.card_BtnParent.setVisibility(View.GONE);
            holder.card_LabelParent.setVisibility(View.VISIBLE);
        } else {
            holder.card_BtnParent.setVisibility(View.VISIBLE);
            holder.card_LabelParent.setVisibility(View.GONE);
        }

        // Number, name and expiry are shown exactly as the BankCardDto holds them.
        holder.card_No.setText(cardListItem.getCardNo());
        holder.card_holderName.setText(cardListItem.getHolderName());
        holder.card_expiryDate.setText(cardListItem.getExpiryDate());

        // The listener is bound again on each getView, so a recycled row's button acts on the card
        // it now shows, not the one it showed before.
        initListeners(convertView, cardListItem);

        return convertView;
    }

    /**
     * Wires the add button of one row to the card it shows. Each async step starts only inside the
     * success branch of the step before it, so the calls always run in a fixed order, and every
     * failure branch hides the loading layout and shows a Toast.
     */
    private void initListeners(View parentView, final BankCardDto cardListItem) {

        ConstraintLayout card_BtnParent = parentView.findViewById(R.id.card_BtnParent);
        // ANDROID_ID is read once per bind and only logged; it is not part of any request made
        // below.
        final String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        card_BtnParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get the root view
                View rootView = view.getRootView();
                // Find the loadingLayout
                loadingLayout = rootView.findViewById(R.id.loadingLayout);
                // When the root view has no loadingLayout the click still goes on; only an error
                // is logged here.
                if (loadingLayout != null) {
                    // Set its visibility to VISIBLE when needed
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.e("Error", "FrameLayout is null");
                }

                // A new client is made per click and captured by both nested callbacks, so the
                // wallet id and hardware id come from the same client.
                final TapAndPayClient tapAndPayClient = TapAndPay.getClient(mContext);
                Log.d(TAG, "GoogleSdk initListeners deviceId:" + deviceId);
                Log.d(TAG, "GoogleSdk onClick Add to wallet start!!!!");

                // Step one: the active wallet id is needed by the server request further down, so
                // nothing else starts until it arrives.
                tapAndPayClient.getActiveWalletId().addOnCompleteListener(
                        new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {

                                Log.d(TAG, "GoogleSdk getActiveWalletId onComplete!!!!");
                                // On success the result is the wallet id, kept in a final local so
                                // the nested callbacks can use it.
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "GoogleSdk getActiveWalletId " + task.getResult());
                                    final String walletId = task.getResult();

                                    // Step two runs only after a wallet id exists; the stable
                                    // hardware id is the second value the server request needs.
                                    tapAndPayClient.getStableHardwareId().addOnCompleteListener(
                                            new OnCompleteListener<String>() {
                                                public void onComplete(Task<String> task) {

                                                    Log.d(TAG, "GoogleSdk getStableHardwareId onComplete!!!!");
                                                    if (task.isSuccessful()) {

                                                        Log.d(TAG, "GoogleSdk getStableHardwareId " + task.getResult());
                                                        String stableHardwareId = task.getResult();

                                                        // Card fields are read from the item captured at
                                                        // bind time, so the values match the row that was
                                                        // clicked.
                                                        String cardNo = cardListItem.getCardNo();
                                                        String holderName = cardListItem.getHolderName();
                                                        String appCode = cardListItem.getAppCode();

                                                        GooglePayHttpClient client = new GooglePayHttpClient((Activity) mContext);
                                                        // The server gets the card number, wallet id and
                                                        // hardware id, and answers with a Map read through
                                                        // its "status" and "opc" keys.
                                                        client.getProcessEncryptOpc(cardNo, walletId, stableHardwareId,
                                                                new GooglePayHttpClient.EncryptOpcCallBack() {
                                                                    @Override
                                                                    public void onProcessEncryptOpcLoaded(Map result) {
                                                                        String status = (String) result.get("status");
                                                                        String opc = (String) result.get("opc");
                                                                        Log.d(TAG, "getProcessEncryptOpc status: " + status);
                                                                        Log.d(TAG, "getProcessEncryptOpc opc received: " + (opc != null && !opc.isEmpty()));
                                                                        // Only status "Y" with a non-empty opc goes on to
                                                                        // build a Google Pay request; every other outcome
                                                                        // ends in onError below.
                                                                        if ("Y".equals(status)) {
                                                                            if (!"".equals(opc)) {
                                                                                // The opc string's bytes, in the platform default
                                                                                // charset, become the opaque payment card passed to
                                                                                // pushTokenize.
                                                                                byte[] opaquePaymentCard = opc.getBytes();

                                                                                // Declares UserAddress
                                                                                UserAddress userAddress = UserAddress.newBuilder().setName(holderName).build();
                                                                                // Declares cardNetwork and tokenProvider
                                                                                int cardNetwork = 0;
                                                                                // Both values stay 0 for app codes other than "03"
                                                                                // and "02", for example "05".
                                                                                int tokenProvider = 0;
                                                                                Log.d(TAG, "getProcessEncryptOpc appCode: " + appCode);
                                                                                if ("03".equals(appCode)) {
                                                                                    cardNetwork = TapAndPay.CARD_NETWORK_MASTERCARD;
                                                                                    tokenProvider = TapAndPay.TOKEN_PROVIDER_MASTERCARD;
                                                                                } else if ("02".equals(appCode)) {
                                                                                    cardNetwork = TapAndPay.CARD_NETWORK_VISA;
                                                                                    tokenProvider = TapAndPay.TOKEN_PROVIDER_VISA;
                                                                                }
                                                                                // Example: card number "1234567812345678" gives
                                                                                // "5678"; a number shorter than 4 characters leaves
                                                                                // it empty.
                                                                                String last4OfCardNo = "";
                                                                                if (cardNo.length() >= 4) {
                                                                                    last4OfCardNo = cardNo.substring(cardNo.length() - 4);
                                                                                    Log.d(TAG, "getProcessEncryptOpc cardNo Last four characters: " + last4OfCardNo);
                                                                                }

                                                                                // These two values choose the branch: isToken true
                                                                                // with status 3 goes to tokenize with the stored
                                                                                // token id, and every other case pushes the opaque
                                                                                // card as a new token.
                                                                                boolean isToken = cardListItem.getIsToken();
                                                                                int tokenStatus = cardListItem.getTokenStatus();
                                                                                // Save cardNo into ETGoogleTokenBean
                                                                                ETGoogleTokenBean.getInstance().setCardNo(cardNo);
                                                                                if (isToken && tokenStatus == 3) {
                                                                                    String tokenId = cardListItem.getTokenId();
                                                                                    Log.d(TAG, "tokenize tokenId: " + tokenId);
                                                                                    Log.d(TAG, "tokenize tokenStatus: " + tokenStatus);
                                                                                    Log.d(TAG, "tokenize tokenProvider: " + tokenProvider);
                                                                                    Log.d(TAG, "tokenize holderName: " + holderName);
                                                                                    // tokenize opens the Google Pay flow for the
                                                                                    // existing token id, and its result comes back to
                                                                                    // the Activity under REQUEST_CODE_TOKENIZE. The
                                                                                    // loading layout is hidden as soon as the call is
                                                                                    // made, not when that flow ends.
                                                                                    tapAndPayClient.tokenize((Activity) mContext, tokenId, tokenProvider, holderName, tokenProvider, REQUEST_CODE_TOKENIZE);
                                                                                    loadingLayout.setVisibility(View.GONE);
                                                                                } else {
                                                                                    Log.d(TAG, "pushTokenizeRequest opcByte: " + opaquePaymentCard);
                                                                                    Log.d(TAG, "pushTokenizeRequest cardNetwork: " + cardNetwork);
                                                                                    Log.d(TAG, "pushTokenizeRequest tokenProvider: " + tokenProvider);
                                                                                    Log.d(TAG, "pushTokenizeRequest holderName: " + holderName);
                                                                                    // The request carries the opaque card bytes, the
                                                                                    // network and provider chosen from the app code, the
                                                                                    // holder name as display name, and the last four
                                                                                    // digits.
                                                                                    PushTokenizeRequest request = new PushTokenizeRequest.Builder().setOpaquePaymentCard(opaquePaymentCard)
                                                                                            .setNetwork(cardNetwork)
                                                                                            .setTokenServiceProvider(tokenProvider)
                                                                                            .setDisplayName(holderName)
                                                                                            .setLastDigits(last4OfCardNo)
                                                                                            .build();
                                                                                    // The push flow's result comes back to the Activity
                                                                                    // under REQUEST_CODE_PUSH_TOKEN, and the spinner is
                                                                                    // hidden right after the call as in the tokenize
                                                                                    // branch.
                                                                                    tapAndPayClient.pushTokenize((Activity) mContext, request, REQUEST_CODE_PUSH_TOKEN);
                                                                                    loadingLayout.setVisibility(View.GONE);
                                                                                }
                                                                            }
                                                                        }
                                                                        // This check covers exactly the cases the block
                                                                        // above skips, for example status "N", or status "Y"
                                                                        // with an empty opc, and sends them to onError with
                                                                        // the status text.
                                                                        if (!"Y".equals(status) || "".equals(opc)) {
                                                                            onError("status " + status);
                                                                        }
                                                                    }

                                                                    // Shared end for server failures and bad answers:
                                                                    // logs the error, hides the loading layout and shows
                                                                    // the error in a short Toast.
                                                                    @Override
                                                                    public void onError(String error) {
                                                                        Log.d(TAG, "getProcessEncryptOpc Error occurred: " + error);
                                                                        loadingLayout.setVisibility(View.GONE);
                                                                        Toast.makeText(mContext, "getProcessEncryptOpc Error occurred: " + error, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                    } else {

                                                        // On failure the task's exception is cast to
                                                        // ApiException so its status code can be logged and
                                                        // shown in the Toast.
                                                        ApiException apiException = (ApiException) task.getException();
                                                        loadingLayout.setVisibility(View.GONE);
                                                        Log.d(TAG, "GoogleSdk getStableHardwareId apiException:" + apiException.getStatusCode());
                                                        Toast.makeText(mContext, "Button clicked in getStableHardwareId apiException: " + apiException.getStatusCode(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                                } else {

                                    // A failed wallet id lookup ends the chain here; the hardware
                                    // id and server steps never start.
                                    final ApiException apiException = (ApiException) task.getException();
                                    loadingLayout.setVisibility(View.GONE);
                                    Log.d(TAG, "initGoogleSdk getActiveWalletId apiException:" + apiException.getStatusCode());
                                    Toast.makeText(mContext, "Button clicked in getActiveWalletId apiException: " + apiException.getStatusCode(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
            }
        });
        
    }

    /**
     * Caches the child views of one inflated row so that binding a recycled row needs no view
     * lookups.
     */
    static final class ViewHolder {

        public ImageButton card_imgView;
        public TextView card_No;
        public TextView card_addText1;
        public TextView card_holderNameLabel;
        public TextView card_holderName;
        public TextView card_expiryDateLabel;
        public TextView card_expiryDate;
        public TextView card_cardTypeLabel;
        public TextView card_cardType;
        public ConstraintLayout card_BtnParent;
        public ImageView google_wallet_icon;
        public ConstraintLayout card_LabelParent;
        public TextView card_addText2;
        public TextView card_addText3;
    }

    /**
     * The section indexer has no sections: getSections returns null and both position lookups
     * always return 0.
     */
    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
