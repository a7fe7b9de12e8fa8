// Part of the Tap and Pay stand-in: the device's wallet, kept in memory for the whole process.
package com.google.android.gms.tapandpay;

import com.google.android.gms.tapandpay.issuer.TokenInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class InMemoryWallet {
    private static String activeWalletId = UUID.randomUUID().toString();
    private static final String stableHardwareId = UUID.randomUUID().toString();
    private static final List<TokenInfo> tokens = new ArrayList<>();

    private InMemoryWallet() {
    }

    /** null: the device has no active wallet. */
    public static synchronized void setActiveWalletId(String walletId) {
        activeWalletId = walletId;
    }

    public static synchronized void addToken(TokenInfo token) {
        tokens.add(token);
    }

    public static synchronized void clearTokens() {
        tokens.clear();
    }

    static synchronized String activeWalletId() {
        return activeWalletId;
    }

    static String stableHardwareId() {
        return stableHardwareId;
    }

    static synchronized List<TokenInfo> tokens() {
        return new ArrayList<>(tokens);
    }
}
