// Part of the Tap and Pay stand-in: answers from InMemoryWallet; the wallet's own screens are
// started for a result, as the real client does.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class TapAndPayClient {

    TapAndPayClient() {
    }

    /**
     * Tasks.forResult and Tasks.forException return tasks that are already complete, while the
     * real client's tasks complete later, once Google Play services answers.
     */
    private static <T> Task<T> withWallet(T result) {
        Integer failure = InMemoryWallet.failure();
        if (failure != null) {
            return Tasks.forException(new ApiException(new Status(failure)));
        }
        return Tasks.forResult(result);
    }

    public Task<List<TokenInfo>> listTokens() {
        return withWallet(InMemoryWallet.tokens());
    }

    public Task<String> getActiveWalletId() {
        return withWallet(InMemoryWallet.activeWalletId());
    }

    public Task<String> getStableHardwareId() {
        return withWallet(InMemoryWallet.stableHardwareId());
    }

    /** True when the wallet holds a token for the card's last digits, network and provider. */
    public Task<Boolean> isTokenized(IsTokenizedRequest request) {
        boolean found = false;
        for (TokenInfo token : InMemoryWallet.tokens()) {
            found |= token.getFpanLastFour().equals(request.identifier)
                    && token.getNetwork() == request.network
                    && token.getTokenServiceProvider() == request.tokenServiceProvider;
        }
        return withWallet(found);
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        Intent intent = new Intent(TapAndPay.ACTION_PUSH_TOKENIZE)
                .putExtra("opaque_payment_card", request.opaquePaymentCard)
                .putExtra("network", request.network)
                .putExtra("token_service_provider", request.tokenServiceProvider)
                .putExtra("display_name", request.displayName)
                .putExtra("last_digits", request.lastDigits);
        activity.startActivityForResult(intent, requestCode);
    }

    public void tokenize(Activity activity, String issuerTokenId, int tokenServiceProvider, String displayName,
                         int network, int requestCode) {
        Intent intent = new Intent(TapAndPay.ACTION_TOKENIZE)
                .putExtra("issuer_token_id", issuerTokenId)
                .putExtra("token_service_provider", tokenServiceProvider)
                .putExtra("display_name", displayName)
                .putExtra("network", network);
        activity.startActivityForResult(intent, requestCode);
    }
}
