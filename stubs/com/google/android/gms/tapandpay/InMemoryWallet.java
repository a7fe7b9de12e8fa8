// Part of the Tap and Pay stand-in: the device's wallet, kept in memory for the whole process.
package com.google.android.gms.tapandpay;

import com.google.android.gms.tapandpay.issuer.TokenInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class InMemoryWallet {
    private static final String activeWalletId = UUID.randomUUID().toString();
    private static Integer failure;
    private static final String stableHardwareId = UUID.randomUUID().toString();
    private static final List<TokenInfo> tokens = new ArrayList<>();

    private InMemoryWallet() {
    }

    /**
     * The status code every wallet call then fails with (15002: no active wallet), or null for a
     * working wallet.
     */
    public static synchronized void failWith(Integer statusCode) {
        failure = statusCode;
    }

    public static synchronized void addToken(TokenInfo token) {
        tokens.add(token);
    }

    public static synchronized void clearTokens() {
        tokens.clear();
    }

    static synchronized Integer failure() {
        return failure;
    }

    static String activeWalletId() {
        return activeWalletId;
    }

    static String stableHardwareId() {
        return stableHardwareId;
    }

    static synchronized List<TokenInfo> tokens() {
        return new ArrayList<>(tokens);
    }
}
