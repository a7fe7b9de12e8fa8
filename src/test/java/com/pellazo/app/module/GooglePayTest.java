/*
 * Each test starts a local bank server holding two cards of one customer and points the app at it
 * through the mba.server.url system property. It then opens the card screen through
 * ETGooglePayModule.openCardListVC and drives it as a user would. InMemoryWallet holds the
 * wallet's tokens and an optional error code for its calls; both are static, so setUp resets them.
 * The screen's changes arrive asynchronously, so the checks wait with ReactTesting.await.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.gms.tapandpay.InMemoryWallet;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.pellazo.app.module.ETComModule.ETGooglePay.ETGooglePayModule;
import com.pellazo.app.module.ETComModule.ETGooglePay.ui.ETGooglePayViewActivity;
import com.pellazo.mba.R;
import com.pellazo.testing.ReactTesting;
import com.pellazo.testing.ReactTesting.TestPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import localserver.BankServer;
import localserver.LocalServer;

/**
 * The Google Pay card list from ETGooglePayModule.openCardListVC, through the bank's server
 * and the wallet stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * The last four digits, 1111 and 2222, are what the wallet tokens and the push request match
     * in these tests.
     */
    private static final String MASTERCARD = "5200000000001111";
    private static final String VISA = "4000000000002222";
    private BankServer bank;
    private final TestPromise promise = new TestPromise();
    private ETGooglePayViewActivity screen;

    @Before
    public void setUp() throws Exception {
        bank = new BankServer();
        // Customer C001, number, expiry, holder name, a flag (C shows as credit, D as debit) and
        // the app code.
        bank.addCard("C001", MASTERCARD, "12/28", "ANA LOPES", "C", "03");
        bank.addCard("C001", VISA, "11/27", "ANA LOPES", "D", "02");
        // The tests switch servers by changing this property; tearDown clears it so other tests
        // are unaffected.
        System.setProperty("mba.server.url", bank.baseUrl());
        // Passing null clears any error code a previous test left.
        InMemoryWallet.failWith(null);
        InMemoryWallet.clearTokens();
    }

    @After
    public void tearDown() {
        System.clearProperty("mba.server.url");
        bank.close();
    }

    /** JavaScript opens the card list; the screen starts. */
    private void openCardList(String langCode) {
        // A fresh current activity for each call, so every opening starts its own screen.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        ETGooglePayModule module = ReactTesting.module(ReactTesting.contextWith(current), "ETGooglePayModule");
        // JavaScript passes only the MASTERCARD number in cardList, yet the screen lists both bank
        // cards, so the rows come from the server's answer.
        module.openCardListVC(JavaOnlyMap.of("cif", "C001", "langCode", langCode, "cookie", "JSESSIONID=1",
                "cardList", JavaOnlyArray.of(JavaOnlyMap.of("appCode", "03", "cardNo", MASTERCARD, "cardFlag", "C",
                        "expiryDate", "12/28", "holderName", "ANA LOPES", "psFlag", "N", "prdNo", "1"))), promise.promise);
        // The application shadow records the start; building the screen from that intent gives it
        // the module's extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(ETGooglePayViewActivity.class, started).setup().get();
    }

    /**
     * getChildAt returns null until the list has laid out a row at that position, so callers wait
     * first.
     */
    private View row(int position) {
        ListView list = screen.findViewById(R.id.card_listview);
        return list.getChildAt(position);
    }

    /**
     * A card counts as added when its label is shown and its add button is hidden.
     */
    private boolean added(int position) {
        View row = row(position);
        return row != null && row.findViewById(R.id.card_LabelParent).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.card_BtnParent).getVisibility() == View.GONE;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void awaitList() throws InterruptedException {
        // Both rows must exist, not only the list, before tests read row 0 and row 1.
        ReactTesting.await(() -> screen.findViewById(R.id.card_listview_parent).getVisibility() == View.VISIBLE && row(1) != null);
    }

    /**
     * Waits until the wallet request, one started for a result, reaches the head of the queue,
     * then takes it.
     */
    private ShadowActivity.IntentForResult awaitWalletScreen() throws InterruptedException {
        ReactTesting.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            if (next != null && next.requestCode < 0) {
                // a start that waits for no result, such as the screen's own
                shadowOf(screen).getNextStartedActivityForResult();
            }
            return next != null && next.requestCode >= 0;
        });
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void cardsAreListedAndOneIsPushedToTheWallet() throws Exception {
        // A wallet token for last digits 2222 with state 1 marks the VISA row as already added.
        InMemoryWallet.addToken(new TokenInfo("tok-visa", "2222", TapAndPay.TOKEN_PROVIDER_VISA, TapAndPay.CARD_NETWORK_VISA, 1));
        openCardList("EN");
        awaitList();

        // Row 0 is the VISA card: its D flag reads Debit Card, and its icon is visad.
        assertEquals(VISA, text(row(0), R.id.card_No));
        assertEquals("Debit Card", text(row(0), R.id.card_cardType));
        assertEquals(R.mipmap.visad, shadowOf(row(0).findViewById(R.id.card_imgView).getBackground()).getCreatedFromResId());
        assertTrue(added(0));
        assertEquals("Added to Google Pay", text(row(0), R.id.card_addText3));
        assertEquals(MASTERCARD, text(row(1), R.id.card_No));
        assertEquals("Cardholder Name", text(row(1), R.id.card_holderNameLabel));
        assertEquals(false, added(1));

        // The add button of the MASTERCARD row, which is not yet added, gets the card's opaque
        // data from the bank and starts a push-tokenize request to the wallet.
        row(1).findViewById(R.id.card_BtnParent).performClick();
        ShadowActivity.IntentForResult push = awaitWalletScreen();
        assertEquals(TapAndPay.ACTION_PUSH_TOKENIZE, push.intent.getAction());
        assertEquals("1111", push.intent.getStringExtra("last_digits"));
        assertEquals(TapAndPay.CARD_NETWORK_MASTERCARD, push.intent.getIntExtra("network", 0));
        assertTrue(push.intent.getByteArrayExtra("opaque_payment_card").length > 0);

        // the wallet's screen answers: the card is now in the wallet
        shadowOf(screen).receiveResult(push.intent, Activity.RESULT_OK, new Intent().putExtra("extra_issuer_token_id", "tok-mc"));
        // The issuer token id from the result is stored with the bank for that card, and the row
        // then shows as added.
        ReactTesting.await(() -> "tok-mc".equals(bank.tokenIdOf(MASTERCARD)) && added(1));
    }

    @Test
    public void aCardWhoseTokenNeedsFinishingIsTokenized() throws Exception {
        // A token already held for last digits 1111, with state 3, makes the button tokenize
        // instead of push.
        InMemoryWallet.addToken(new TokenInfo("tok-held", "1111", TapAndPay.TOKEN_PROVIDER_MASTERCARD, TapAndPay.CARD_NETWORK_MASTERCARD, 3));
        openCardList("PT");
        awaitList();
        assertEquals("Cartão de Crédito", text(row(1), R.id.card_cardType));
        assertEquals(false, added(1));

        row(1).findViewById(R.id.card_BtnParent).performClick();
        ShadowActivity.IntentForResult tokenize = awaitWalletScreen();
        assertEquals(TapAndPay.ACTION_TOKENIZE, tokenize.intent.getAction());
        // The existing token id is sent instead of new card data.
        assertEquals("tok-held", tokenize.intent.getStringExtra("issuer_token_id"));
        shadowOf(screen).receiveResult(tokenize.intent, Activity.RESULT_OK, new Intent().putExtra("extra_issuer_token_id", "tok-held"));
        ReactTesting.await(() -> added(1));
        assertEquals("Adicionado ao Google Pay", text(row(1), R.id.card_addText3));
        // A tokenize result is not reported to the server, so the bank's token id for the card
        // stays empty.
        assertEquals("", bank.tokenIdOf(MASTERCARD));
    }

    /** A server that answers every request with a web page, not JSON. */
    private static final class WebPage extends LocalServer {
        WebPage() throws IOException {
            super();
        }

        @Override
        protected void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
            // HTTP 200 with an HTML body: the request succeeds, but its answer is not JSON.
            reply(exchange, 200, "text/html", "<html>Service unavailable</html>");
        }
    }

    /**
     * Counts adapter entries rather than child views, so an empty list returns 0 instead of
     * waiting for a row.
     */
    private int listedCards() throws InterruptedException {
        ReactTesting.await(() -> screen.findViewById(R.id.card_listview_parent).getVisibility() == View.VISIBLE);
        return ((ListView) screen.findViewById(R.id.card_listview)).getAdapter().getCount();
    }

    @Test
    public void theLoadingEndsForAFailedCheckOrListAnEmptyListOrAShortCardNumber() throws Exception {
        openCardList("EN");
        // the wallet fails from the token checks on
        InMemoryWallet.failWith(15009);
        awaitList();
        assertEquals(false, added(0));
        assertEquals(false, added(1));
        InMemoryWallet.failWith(null);

        try (WebPage page = new WebPage(); BankServer empty = new BankServer(); BankServer shortNumber = new BankServer()) {
            // Neither an HTML answer nor an empty card list shows cards; the empty view is shown
            // instead.
            for (String server : List.of(page.url("/mba/"), empty.baseUrl())) {
                System.setProperty("mba.server.url", server);
                openCardList("EN");
                assertEquals(0, listedCards());
                assertEquals(View.VISIBLE, screen.findViewById(R.id.card_empty).getVisibility());
            }
            // A two-digit card number is still listed as one row.
            shortNumber.addCard("C001", "12", "12/28", "ANA LOPES", "C", "03");
            System.setProperty("mba.server.url", shortNumber.baseUrl());
            openCardList("EN");
            assertEquals(1, listedCards());
        }

        // With the bank closed the request cannot connect, which also ends in an empty list.
        bank.close();
        System.setProperty("mba.server.url", bank.baseUrl());
        openCardList("EN");
        assertEquals(0, listedCards());
    }

    @Test
    public void aFailedTokenUpdateHidesTheOverlay() throws Exception {
        openCardList("EN");
        awaitList();
        row(1).findViewById(R.id.card_BtnParent).performClick();
        ShadowActivity.IntentForResult push = awaitWalletScreen();
        View overlay = screen.findViewById(R.id.loadingLayout);
        try (WebPage page = new WebPage(); BankServer withoutTheCard = new BankServer()) {
            // The bank closes only after the push data was fetched, so only the token update meets
            // the failures.
            bank.close();
            for (String server : List.of(withoutTheCard.baseUrl(), page.url("/mba/"), bank.baseUrl())) {
                // Three failing answers in turn: no such card, an HTML page and a closed server.
                System.setProperty("mba.server.url", server);
                shadowOf(screen).receiveResult(push.intent, Activity.RESULT_OK, new Intent().putExtra("extra_issuer_token_id", "tok-mc"));
                // The overlay shows as soon as the result arrives and must hide again once the
                // update fails, before the next round.
                assertEquals(View.VISIBLE, overlay.getVisibility());
                ReactTesting.await(() -> overlay.getVisibility() == View.GONE);
            }
        }
        // No failed update marks the card as added.
        assertEquals(false, added(1));
    }

    @Test
    public void aFailedOpcRequestHidesTheOverlayAndSaysSo() throws Exception {
        openCardList("EN");
        awaitList();
        View overlay = screen.findViewById(R.id.loadingLayout);
        try (BankServer withoutTheCard = new BankServer()) {
            System.setProperty("mba.server.url", withoutTheCard.baseUrl());
            row(1).findViewById(R.id.card_BtnParent).performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            ReactTesting.await(() -> overlay.getVisibility() == View.GONE);
            // A server without the card answers status N, which is reported in this toast.
            assertEquals("getProcessEncryptOpc Error occurred: status N", ShadowToast.getTextOfLatestToast());
        }
        try (WebPage page = new WebPage()) {
            System.setProperty("mba.server.url", page.url("/mba/"));
            row(1).findViewById(R.id.card_BtnParent).performClick();
            ReactTesting.await(() -> overlay.getVisibility() == View.GONE);
        }
        // The property still names the page server, now closed, so this request fails to connect;
        // the overlay still hides, and the toast differs.
        row(1).findViewById(R.id.card_BtnParent).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ReactTesting.await(() -> overlay.getVisibility() == View.GONE);
        assertNotEquals("getProcessEncryptOpc Error occurred: status N", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noActiveWalletAsksToDownloadIt() throws Exception {
        // Set before opening, so the very first wallet call fails with this code.
        InMemoryWallet.failWith(15002);
        openCardList("EN");
        ReactTesting.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please download the latest version of Google Wallet.",
                ((TextView) dialog.findViewById(R.id.tv_message_dialog)).getText().toString());
        // Confirming opens the wallet's store page and closes the card screen.
        dialog.findViewById(R.id.tv_confirm_dialog).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.google.android.apps.gmoney", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anyOtherWalletFailureIsResolvedToJavaScript() throws Exception {
        // Set before opening, so the first wallet call fails with 15009; the screen resolves the
        // code to JavaScript as a string instead of showing the download dialog.
        InMemoryWallet.failWith(15009);
        openCardList("EN");
        ReactTesting.await(() -> promise.settled);
        assertEquals("15009", promise.value);
    }
}
