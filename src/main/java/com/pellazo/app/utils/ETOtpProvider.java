/*
 * getNextAuthCode turns the current time into a step counter. It decodes the Base32 secret into
 * key bytes with decodeBase32 and hands both to computeCode, which runs HMAC-SHA1 and truncates
 * the hash to six digits.
 */
package com.pellazo.app.utils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) for a Base32 secret, the
 * same codes an authenticator app shows for it.
 */
public class ETOtpProvider {
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long TIME_STEP_MILLIS = 30_000L;

    /**
     * The account only names the code; the secret alone decides it. A secret that is not Base32
     * throws IllegalArgumentException.
     */
    public String getNextAuthCode(String account, String secret) throws GeneralSecurityException {
        // Integer division gives the step number: at 59,000 ms since the epoch the counter is 1,
        // and it changes every 30 s.
        return computeCode(decodeBase32(secret), System.currentTimeMillis() / TIME_STEP_MILLIS);
    }

    static String computeCode(byte[] key, long counter) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "RAW"));
        // The counter is written as 8 big-endian bytes, the ByteBuffer default order.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15, so offset + 3 stays inside
        // the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the first byte with 0x7f clears the sign bit, so binary is never negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // The result is zero-padded to six digits: a remainder of 1234 becomes 001234.
        return String.format(Locale.ROOT, "%06d", binary % 1_000_000);
    }

    static byte[] decodeBase32(String secret) {
        // Spaces and trailing = padding are removed, and lower case is accepted.
        String text = secret.replace(" ", "").replaceAll("=+$", "").toUpperCase(Locale.ROOT);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("empty secret");
        }
        // Each character carries 5 bits, so n characters give n*5/8 whole bytes, and leftover bits
        // below 8 are dropped. For "MY" the size is 1: M (12) then Y (24) build 408 in 10 bits,
        // and 408 >> 2 emits 102.
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("not a Base32 character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // The cast keeps the oldest 8 unread bits; higher bits that overflow the int are
                // no longer needed.
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        // A single character decodes to an empty array, which SecretKeySpec rejects with
        // IllegalArgumentException.
        return out.array();
    }
}
