/*
 * Drives StockTradingModule and StockTradingActivity against a local SsoServer that issues SSO
 * links, opens sessions and counts the live ones. enterStockTrading makes the module start the
 * activity with the SSO url, title, tips and error texts, then builds that activity from the
 * started intent. The page WebView then follows the link to a /main session page. Page messages go
 * through the JavaScript interface the page would call, and the helpers poll for drawer state,
 * loaded URLs and dialogs because these change asynchronously. The last test checks dataToJS for
 * three kinds of current activity.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dalsano.monex_boom_white_label_api.TradingView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.pellazo.app.activity.StockTradingActivity;
import com.pellazo.mba.R;
import com.pellazo.testing.ReactTesting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import localserver.SsoServer;

/**
 * Stock trading through the SSO stand-in, and intent data to JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class StockTradingTest {
    /**
     * JUnit makes a test instance per method, so each test gets its own server, which stopServer
     * closes afterwards.
     */
    private final SsoServer sso;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public StockTradingTest() throws Exception {
        sso = new SsoServer();
    }

    @After
    public void stopServer() {
        sso.close();
    }

    /**
     * ERM2819 and ERM2005 carry the texts shown for a failed SSO login and for a session timeout;
     * the tests recognise those dialogs by these strings.
     */
    private StockTradingActivity enterStockTrading(String ssoUrl) {
        StockTradingModule module = ReactTesting.module(ReactTesting.contextWith(activity), "StockTradingModule");
        module.enterStockTrading(JavaOnlyMap.of("sso_url", ssoUrl, "title_text", "Stocks", "ERM2819", "SSO failed",
                "ERM2005", "Session timed out", "tips", "Prices are delayed"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(StockTradingActivity.class, started).setup().get();
    }

    /** The drawer slides as the screen draws its frames. */
    private static void awaitDrawer(DrawerLayout drawer, boolean open) throws InterruptedException {
        // computeScroll advances the drawer's slide by one step, as each drawn frame would; the
        // poll repeats until the right-hand drawer reaches the wanted state.
        ReactTesting.await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.RIGHT) == open;
        });
    }

    /** What the page does through the bridge the injection script uses. */
    private static void pageSends(WebView webView, JSONObject message) throws Exception {
        // Fetches the object registered under the bridge's interface name and calls its
        // sendMessageObjectToNative by reflection; setAccessible lets the call through whatever
        // the method's access.
        Object bridge = shadowOf(webView).getJavascriptInterface(TradingView.BRIDGE_JAVASCRIPT_INTERFACE_NAME);
        Method send = bridge.getClass().getDeclaredMethod("sendMessageObjectToNative", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message.toString());
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing, so a dismissed dialog stops matching and a
        // poll waits for a new one.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void tradingLogsInByTheSsoLinkDrivesTheSidePanelAndLogsOutOnBack() throws Exception {
        StockTradingActivity trading = enterStockTrading(sso.issueSsoUrl());
        assertEquals("Stocks", ((TextView) trading.findViewById(R.id.tv_ast_title)).getText().toString());
        assertEquals("Prices are delayed", ((TextView) trading.findViewById(R.id.tips)).getText().toString());
        WebView page = trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.webview);
        // Following the SSO link ends at /main with a session parameter, and the server then holds
        // exactly one session.
        ReactTesting.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/main?session="));
        assertEquals(1, sso.liveSessions());
        // the page finishes loading: the bridge starts and the login is done
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Finishing the page load makes the activity evaluate the bridge start script, which is
        // the last JavaScript the page ran.
        assertEquals("NativeBridgeObject._startBridge();", shadowOf(page).getLastEvaluatedJavascript());

        WebView side = trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.side_webview);
        DrawerLayout drawer = trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.drawer_layout);
        // sidewebview.setup loads the given url into the side WebView and puts the title into the
        // title view.
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__BOOM").put("data", new JSONObject()
                .put("purpose", "sidewebview.setup").put("title", "Orders").put("url", sso.url("/orders")).put("showButton", false)));
        ReactTesting.await(() -> sso.url("/orders").equals(shadowOf(side).getLastLoadedUrl()));
        assertEquals("Orders", ((TextView) trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.titleTextView)).getText().toString());
        // a setup without the showButton flag shows no button
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__BOOM").put("data", new JSONObject()
                .put("purpose", "sidewebview.setup").put("title", "Positions")));
        TextView title = trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.titleTextView);
        ReactTesting.await(() -> "Positions".equals(title.getText().toString()));
        assertEquals(View.GONE, trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.primaryButton).getVisibility());
        // load_and_show loads a new url into the side WebView and opens the drawer; close and show
        // then only move the drawer.
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__BOOM").put("data", new JSONObject()
                .put("purpose", "sidewebview.load_and_show").put("url", sso.url("/news"))));
        awaitDrawer(drawer, true);
        assertEquals(sso.url("/news"), shadowOf(side).getLastLoadedUrl());
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__BOOM").put("data", new JSONObject().put("purpose", "sidewebview.close")));
        awaitDrawer(drawer, false);
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__BOOM").put("data", new JSONObject().put("purpose", "sidewebview.show")));
        awaitDrawer(drawer, true);

        // A session-timeout message with META__NOTIFY_SDK_DELEGATE set to true leads to a dialog
        // with the ERM2005 text.
        pageSends(page, new JSONObject().put("messageType", "MESSAGE_TYPE__SESSION_TIMEOUT").put("data", new JSONObject())
                .put("META__NOTIFY_SDK_DELEGATE", true));
        ReactTesting.await(() -> "Session timed out".equals(latestDialogMessage()));

        // Back loads a /logout url for the session in the page and finishes the activity.
        trading.onBackPressed();
        assertTrue(String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/logout?session="));
        assertTrue(trading.isFinishing());
    }

    @Test
    public void failedSsoLoginShowsTheErm2819Dialog() throws Exception {
        String closedPort;
        // Opening and then closing a server leaves a well-formed SSO link to a port that no longer
        // listens.
        try (SsoServer gone = new SsoServer()) {
            closedPort = gone.issueSsoUrl();
        }
        // Three failures: an unknown token, the main page with no session parameter, and an
        // unreachable server; each must show the ERM2819 text and never load a session page.
        for (String ssoUrl : new String[]{sso.url("/sso?token=unknown"), sso.url("/main"), closedPort}) {
            StockTradingActivity trading = enterStockTrading(ssoUrl);
            ReactTesting.await(() -> "SSO failed".equals(latestDialogMessage()));
            // Dismissing makes latestDialogMessage null again, so the next round waits for its own
            // dialog.
            ShadowDialog.getLatestDialog().dismiss();
            WebView page = trading.findViewById(com.dalsano.monex_boom_white_label_api.R.id.webview);
            assertFalse(String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/main?session="));
        }
        // No failed attempt may leave a session open on the server.
        assertEquals(0, sso.liveSessions());
    }

    @Test
    public void dataToJsGivesTheCurrentActivitysDataExtra() {
        List<Object> answers = new ArrayList<>();
        // The first host carries a data extra, the second has none, and the third context has no
        // activity at all.
        Activity opened = Robolectric.buildActivity(Activity.class, new Intent().putExtra("data", "from another app")).setup().get();
        ((StockTradingModule) ReactTesting.module(ReactTesting.contextWith(opened), "StockTradingModule"))
                .dataToJS(args -> answers.add(args[0]), args -> answers.add("error " + args[0]));
        ((StockTradingModule) ReactTesting.module(ReactTesting.contextWith(activity), "StockTradingModule"))
                .dataToJS(args -> answers.add(args[0]), args -> answers.add("error " + args[0]));
        ((StockTradingModule) ReactTesting.module(ReactTesting.contextWith(null), "StockTradingModule"))
                .dataToJS(args -> answers.add(args[0]), args -> answers.add("error"));
        // dataToJS answers with the data extra, falls back to a fixed text when the activity has
        // no such extra, and calls the error callback when there is no activity.
        assertEquals(List.of("from another app", "没有数据", "error"), answers);
    }
}
