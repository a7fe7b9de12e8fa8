/*
 * Checks ETOtpProvider's time-based codes against the RFC 6238 SHA-1 vectors and its RFC 4648
 * Base32 decoding. It then drives getOpt on the ETDeviceInfo module. A Base32 secret must come
 * back through the callback as a map whose "otp" is the six-digit code of the current 30-second
 * step, and text that is not Base32 must come back as a map with an error and an errorMsg.
 */
package com.pellazo.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.pellazo.app.module.ETDeviceInfoModule;
import com.pellazo.testing.ReactTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ETDeviceInfo.getOpt, and the RFC 6238 rule it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ETOtpProviderTest {

    /** RFC 6238's SHA-1 test vectors, cut to 6 digits, and RFC 4648's Base32 form of their key. */
    @Test
    public void codesFollowRfc6238ForABase32Secret() throws Exception {
        // The key is written in lower case with a space every four letters, so the assertion below
        // also requires decodeBase32 to ignore both.
        byte[] key = ETOtpProvider.decodeBase32("gezd gnbv gy3t qojq gezd gnbv gy3t qojq");
        assertArrayEquals("12345678901234567890".getBytes(StandardCharsets.US_ASCII), key);
        // The counter is Unix seconds divided by the 30-second step in integer division: 59 / 30 =
        // 1. RFC 6238 gives 94287082 for that time, and its last six digits are 287082.
        assertEquals("287082", ETOtpProvider.computeCode(key, 59 / 30));
        // The leading zero of 081804, and the two of 005924 below, must be kept, so the code is
        // padded to six digits rather than printed as a plain number.
        assertEquals("081804", ETOtpProvider.computeCode(key, 1111111109L / 30));
        assertEquals("005924", ETOtpProvider.computeCode(key, 1234567890L / 30));
        assertEquals("279037", ETOtpProvider.computeCode(key, 2000000000L / 30));
        // The trailing '=' is accepted, and the 7 letters (35 bits) give four whole bytes, with
        // the 3 bits left over dropped.
        assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), ETOtpProvider.decodeBase32("MZXW6YQ="));
    }

    /**
     * The first argument of each callback answer is collected in order, so the first call's reply
     * is answers.get(0) and the second's is answers.get(1). Success and failure both come through
     * this one callback.
     */
    @Test
    public void getOptGivesTheCurrentCodeOfTheSecretAndAnErrorForAnotherText() throws Exception {
        List<Object> answers = new ArrayList<>();
        // The context has no current activity, so getOpt must work without one.
        ETDeviceInfoModule deviceInfo = ReactTesting.module(ReactTesting.contextWith(null), "ETDeviceInfo");
        String secret = "JBFHX9CSUMMI2IFV";
        // The step is read before the call. If a 30-second boundary passes in between, the module
        // uses the next step, which the last assertion also accepts.
        long step = System.currentTimeMillis() / 30_000;
        deviceInfo.getOpt(JavaOnlyMap.of("secret", secret, "account", "user@bank"), args -> answers.add(args[0]));
        String otp = ((ReadableMap) answers.get(0)).getString("otp");
        // The expected bytes are written out, so the expected code does not rest on decodeBase32.
        byte[] key = new byte[]{0x48, 0x65, 0x6c, 0x6c, 0x6f, 0x21, (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};
        assertTrue(otp, otp.matches("\\d{6}"));
        assertTrue(otp.equals(ETOtpProvider.computeCode(key, step)) || otp.equals(ETOtpProvider.computeCode(key, step + 1)));

        // Nothing is thrown here: the failure arrives as the second answer map.
        deviceInfo.getOpt(JavaOnlyMap.of("secret", "not base32!", "account", "user@bank"), args -> answers.add(args[0]));
        ReadableMap error = (ReadableMap) answers.get(1);
        // Only the fixed error text is checked; errorMsg must be present, but its text may vary.
        assertEquals("Cannot launch getOpt function", error.getString("error"));
        assertTrue(error.hasKey("errorMsg"));
    }
}
