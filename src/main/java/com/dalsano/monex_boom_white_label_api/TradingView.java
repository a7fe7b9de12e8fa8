/*
 * Hosts a trading web page in a main WebView, with a second WebView in a right-hand drawer, and
 * runs a message bridge between that page and native code. A login loads a URL through a Volley
 * request whose JSON answer supplies the main page, check and logout URLs. The main page is then
 * loaded, and the login succeeds when it finishes loading. The page sends JSON messages through a
 * JavaScript interface; they become TradingViewEvent objects that are handled internally and, when
 * flagged, forwarded to the delegate. Login and logout share the currentOperation lock, so only
 * one of them runs at a time, and a logout completes only when the page reports a logout success
 * message.
 */
package com.dalsano.monex_boom_white_label_api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradingView extends FrameLayout {

    /**
     * Turns a message type and a JSON payload into a script that calls NativeBridgeObject in the
     * page. doInBackground does nothing, so executing the task only defers the script to
     * onPostExecute, which runs on the main thread where WebView calls are made.
     */
    private static class SendMessageToWebViewTask extends AsyncTask<Void, Void, Void>{

        private final WebView webView;
        private final String script;

        SendMessageToWebViewTask(WebView webView, String type, JSONObject data) {
            this.webView = webView;

            String dataString = data.toString();
            SDKLogger.sharedInstance().log(String.format("Sent message to trading view:\n" +
                    "type: %s\n" +
                    "data: %s", type, dataString));

            // For type "X" and data {"a":1} the script is: if (typeof(NativeBridgeObject) ===
            // 'object') { NativeBridgeObject.sendMessageFromNativeToWebView("X", {"a":1}) }. The
            // typeof guard makes the call a no-op when the page has not defined the bridge object.
            // The type is inserted inside quotes as is, and the data is inserted as a JSON
            // literal.
            this.script = String.format(
                    "if (typeof(NativeBridgeObject) === 'object') { NativeBridgeObject.sendMessageFromNativeToWebView(\"%s\", %s) }",
                    type,
                    dataString
            );
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SDKLogger.sharedInstance().log("Sending message from native to trading view");
            evaluateJavascriptInWebView(webView, script);
        }
    }

    /**
     * Carries one raw JSON message from the page onto the main thread. JavascriptInterface methods
     * are called off the main thread, so parsing, internal handling (drawer, views, operation
     * lock) and delegate notification all wait for onPostExecute.
     */
    private class ReceieveMessageFromWebViewTask extends AsyncTask<Void, Void, Void> {

        private final String jsonString;
        private final WebView webView;

        ReceieveMessageFromWebViewTask(WebView webView, String jsonString) {
            this.webView = webView;
            this.jsonString = jsonString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            SDKLogger sdkLogger = SDKLogger.sharedInstance();
            sdkLogger.log(String.format("Received message from trading view: %s", jsonString));

            try {

                // "messageType" is required: if it is missing, or the string is not a JSON object,
                // a JSONException is thrown and only the catch-block log line is written.
                JSONObject jsonBody = new JSONObject(jsonString);
                final String messageType = jsonBody.getString("messageType");
                // The delegate is notified only when the page sets this meta flag to true. A
                // missing or non-boolean flag counts as false.
                final boolean metaNotifySdkDelegate = jsonBody.optBoolean(META_NOTIFY_SDK_DELEGATE, false);
                final JSONObject jsonData = jsonBody.optJSONObject("data");

                JSONHelper jsonHelper = JSONHelper.sharedInstance();
                HashMap dataHashMap = jsonHelper.getHashMapFromJSONObject(jsonData);

                // The override message is null here, so the event message is the data map's
                // "message" entry, if there is one.
                TradingViewEvent event = TradingViewEvent.createTradingViewEvent(
                        messageType,
                        dataHashMap,
                        null
                );

                // An unknown messageType gives a null event, which is logged and dropped before
                // any internal handling.
                if (null == event) {
                    sdkLogger.log(String.format("cannot convert message (type: %s) to TradingViewEvent, will ignore", messageType));
                    return;
                }

                // Internal handling runs before the delegate is notified. For example, a logout
                // success has already cleared the URLs and released the lock by the time the
                // delegate sees it.
                processTradingViewEventInternally(event);

                // Example:
                // {"messageType":"MESSAGE_TYPE__ROUTE","META__NOTIFY_SDK_DELEGATE":true,"data":{"message":"m"}}
                // reaches the delegate as a Route event with message "m". The same message with
                // MESSAGE_TYPE__BOOM is handled only internally.
                boolean shouldNotifyDelegate = metaNotifySdkDelegate;

                // Boom events are handled internally and never forwarded to the delegate
                if (event != null && event.getEventType() == TradingViewEvent.TradingViewEventType.Boom) {
                    shouldNotifyDelegate = false;
                    sdkLogger.log("overridden delegate notification setting");
                }

                if (!shouldNotifyDelegate) {
                    sdkLogger.log("no need to notify delegate");
                    return;
                }

                sdkLogger.log("should notify delegate");

                if (null != delegate) {
                    delegate.onReceiveEvent(event);
                }

                sdkLogger.log("notified delegate");

            } catch (JSONException e) {

                sdkLogger.log("Received message from trading view but it cannot be converted to json");

            }
        }
    }

    /**
     * Immutable event passed to the delegate, built either from a page message through
     * createTradingViewEvent or directly by the login and logout code with a fixed message.
     */
    public static class TradingViewEvent {

        /**
         * The wire values of messageType that the page sends. Each maps to exactly one
         * TradingViewEventType, and the same strings are the keys of the purpose support store.
         */
        private static final String MESSAGE_TYPE_SESSION_TIMEOUT = "MESSAGE_TYPE__SESSION_TIMEOUT";
        private static final String MESSAGE_TYPE_LOGIN_SUCCESS = "MESSAGE_TYPE__LOGIN_SUCCESS";
        private static final String MESSAGE_TYPE_LOGIN_FAILURE = "MESSAGE_TYPE__LOGIN_FAILURE";
        private static final String MESSAGE_TYPE_LOGOUT_SUCCESS = "MESSAGE_TYPE__LOGOUT_SUCCESS";
        private static final String MESSAGE_TYPE_LOGOUT_FAILURE = "MESSAGE_TYPE__LOGOUT_FAILURE";
        private static final String MESSAGE_TYPE_NETWORK = "MESSAGE_TYPE__NETWORK";
        private static final String MESSAGE_TYPE_ROUTE = "MESSAGE_TYPE__ROUTE";
        private static final String MESSAGE_TYPE_SYSTEM_ERROR = "MESSAGE_TYPE__SYSTEM_ERROR";
        private static final String MESSAGE_TYPE_BOOM = "MESSAGE_TYPE__BOOM";

        public enum TradingViewEventType {
            SSOSessionTimeOut,
            SSOLoginSuccess,
            SSOLoginFailure,
            SSOLogoutSuccess,
            SSOLogoutFailure,
            Network,
            Route,
            SystemError,
            Boom
        }

        private TradingViewEventType eventType;
        private String message;
        /**
         * The page's "data" object as a map. It is null for events built by the native login and
         * logout code.
         */
        private final HashMap data;

        TradingViewEvent(TradingViewEventType type, String errorMessage) {
            this(type, null, errorMessage);
        }

        /**
         * A string "message" entry in the data takes precedence over errorMessage. For example,
         * errorMessage "x" with data {"message":"y"} gives getMessage() "y", and with data {} it
         * gives "x".
         */
        TradingViewEvent(TradingViewEventType type, HashMap data, String errorMessage) {
            this.data = data;
            this.eventType = type;
            this.message = errorMessage;
            if (null != data) {
                String dataMessage = (String) data.get("message");
                if (null != dataMessage) {
                    this.message = dataMessage;
                }
            }
        }

        /**
         * Maps a wire string to an event by exact, case-sensitive match and returns null for
         * anything else, including a null messageType.
         */
        static TradingViewEvent createTradingViewEvent(String messageType, HashMap data, String overrideMessage) {
            if (MESSAGE_TYPE_SESSION_TIMEOUT.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SSOSessionTimeOut, data, overrideMessage);
            }
            if (MESSAGE_TYPE_LOGIN_SUCCESS.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SSOLoginSuccess, data, overrideMessage);
            }
            if (MESSAGE_TYPE_LOGIN_FAILURE.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SSOLoginFailure, data, overrideMessage);
            }
            if (MESSAGE_TYPE_LOGOUT_SUCCESS.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SSOLogoutSuccess, data, overrideMessage);
            }
            if (MESSAGE_TYPE_LOGOUT_FAILURE.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SSOLogoutFailure, data, overrideMessage);
            }
            if (MESSAGE_TYPE_NETWORK.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.Network, data, overrideMessage);
            }
            if (MESSAGE_TYPE_ROUTE.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.Route, data, overrideMessage);
            }
            if (MESSAGE_TYPE_SYSTEM_ERROR.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.SystemError, data, overrideMessage);
            }
            if (MESSAGE_TYPE_BOOM.equals(messageType)) {
                return new TradingViewEvent(TradingViewEventType.Boom, data, overrideMessage);
            }
            return null;
        }

        public TradingViewEventType getEventType() {
            return eventType;
        }

        public String getMessage() {
            return message;
        }

        public HashMap getData() {
            return data;
        }
    }

    // constants

    private static final String META_NOTIFY_SDK_DELEGATE = "META__NOTIFY_SDK_DELEGATE";

    // interfaces

    public interface TradingViewDelegate {
        /**
         * Receives login and logout results produced natively, plus page events whose meta notify
         * flag is true, except Boom events.
         */
        boolean onReceiveEvent(TradingViewEvent event);
    }

    /**
     * Values of the currentOperation lock: NOTHING means idle, and LOGIN or LOGOUT means that flow
     * is still waiting for its outcome.
     */
    private enum TradingViewOperationtype {
        NOTHING,
        LOGIN,
        LOGOUT
    }

    /**
     * Name under which JSInterface is exposed to the page's JavaScript. It is attached only to
     * WebViews that are initialized with a bridge.
     */
    public static final String BRIDGE_JAVASCRIPT_INTERFACE_NAME = "____android_sdk_bridge";

    // UI attributes
    private WebView webview;
    /**
     * Shown inside the drawer. Its content and its header (title and button) are driven by Boom
     * messages from the main page.
     */
    private WebView sideWebview;
    private DrawerLayout drawerLayout;
    private TextView titleTextView;
    private Button primaryButton;

    /**
     * Set to LOGIN or LOGOUT when a flow starts and reset by unlockOperation. A new login or
     * logout is refused while it is not NOTHING.
     */
    private TradingViewOperationtype currentOperation;

    private TradingViewDelegate delegate;

    /**
     * These three URLs are set from a successful SSO response and cleared by clearLoginData.
     * logout() treats a null logoutUrl as not logged in.
     */
    private String mainPageUrl;
    private String checkStatusUrl;
    private String logoutUrl;

    /**
     * Created and started in init and used to send the SSO request in loadSSOLink.
     */
    private RequestQueue requestQueue = null;

    /**
     * All four constructors end in init(context), so every instance inflates the layout and sets
     * up both WebViews the same way.
     */
    public TradingView(Context context) {
        super(context);
        init(context);
    }

    public TradingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TradingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TradingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // structures

    private class JSInterface {
        /**
         * Entry point that page JavaScript calls with a JSON string. It only hands the string over
         * to the main-thread task.
         */
        @JavascriptInterface
        public void sendMessageObjectToNative(String jsonString) {
            onReceiveMessageFromWebView(jsonString);
        }
    }

    // important variables

    private HashMap<String, Set<String>> purposeSupportStore = new HashMap<>();

    /**
     * Script read from an asset in init and run in the main WebView after each page finish. If the
     * asset cannot be read, it is an empty string.
     */
    private String injectionScript;
    private JSInterface bridgeJavascriptInterface = new JSInterface();

    // initialization

    private void declareSDKPurposeSupport() {
        // Registers each of the nine message types with an empty purpose set, so every type
        // appears as a key in the store sent to the page.
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_SESSION_TIMEOUT,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_LOGIN_SUCCESS,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_LOGIN_FAILURE,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_LOGOUT_SUCCESS,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_LOGOUT_FAILURE,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_NETWORK,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_ROUTE,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_SYSTEM_ERROR,
                null
        );
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_BOOM,
                null
        );

        // Adds the four Boom purposes that processTradingViewEventInternally acts on. Adding to
        // the same type again merges into its existing set.
        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_BOOM,
                "sidewebview.load_and_show"
        );

        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_BOOM,
                "sidewebview.show"
        );

        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_BOOM,
                "sidewebview.close"
        );

        declareSupportForMessageTypeAndPurposeInternal(
                TradingViewEvent.MESSAGE_TYPE_BOOM,
                "sidewebview.setup"
        );
    }

    /**
     * Loads the URL first and then opens the drawer.
     */
    private void loadAndShowSideWebView(String url, boolean bridging) {
        loadSideWebView(url, bridging);
        showSideWebView();
    }

    private void loadSideWebView(String url, boolean bridging) {
        // Re-initializes the side WebView before every load. This replaces its clients and removes
        // or adds the bridge according to the bridging flag, and load errors here never touch the
        // login or logout lock.
        initializeWebView(sideWebview, bridging, false);
        sideWebview.loadUrl(url);
    }

    private void showSideWebView() {
        // The drawer is locked closed in init, so it opens only through this call and not by a
        // user swipe.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void closeSideWebView() {
        drawerLayout.closeDrawers();
    }

    /**
     * Applies a Boom "sidewebview.setup" payload, using the keys title, url, showButton,
     * buttonTitle and buttonUrl. A null map changes nothing.
     */
    private void updateSidePanelHeaderBar(HashMap data) {
        if (null == data) {
            return;
        }

        String panelTitle = (String) data.get("title");
        titleTextView.setText(panelTitle);

        String panelUrl = (String) data.get("url");
        // A null, empty or whitespace-only URL keeps the current side page.
        if (null != panelUrl && !panelUrl.trim().isEmpty()) {
            loadSideWebView(panelUrl, false);
        }

        Boolean showButton = (Boolean) data.get("showButton");
        // The button is shown only when showButton is the boolean true. If it is missing, false or
        // null, the button is hidden.
        if (Boolean.TRUE.equals(showButton)) {
            String buttonTitle = (String) data.get("buttonTitle");
            final String buttonUrl = (String) data.get("buttonUrl");

            primaryButton.setVisibility(VISIBLE);
            primaryButton.setText(buttonTitle);

            // With a blank buttonUrl the button is shown, but no new click listener is set.
            if (null != buttonUrl && !buttonUrl.trim().isEmpty()) {
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSideWebView(buttonUrl, false);
                    }
                });
            }

        } else {
            primaryButton.setVisibility(GONE);
        }
    }

    private WebViewClient createWebViewClientForWebView(
            final WebView webView,
            final boolean needsBridge,
            final boolean affectCurrentOperation) {

        // The same factory builds clients for both WebViews. needsBridge controls the script
        // injection, and affectCurrentOperation controls whether load results settle a pending
        // login or logout.
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // With LOGIN pending, the failure notifier releases the lock itself. With LOGOUT
                // pending, the lock is released here because the logout notifier does not release
                // it. With NOTHING pending, no event is raised.
                if (affectCurrentOperation) {
                    switch (currentOperation) {
                        case LOGIN:
                            notifyLoginFailureWithErrorMessage(description);
                            break;
                        case LOGOUT:
                            unlockOperation();
                            notifyLogoutFailureWithErrorMessage(description);
                            break;
                    }
                }

                // After any reported error the view is replaced with a blank page.
                webView.loadUrl("about:blank");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Errors for sub-resources such as images or scripts are ignored, so only a failed
                // main document ends an operation or blanks the page.
                if (!request.isForMainFrame()) {
                    return;
                }

                if (affectCurrentOperation) {
                    switch (currentOperation) {
                        case LOGIN:
                            notifyLoginFailureWithErrorMessage(error.toString());
                            break;
                        case LOGOUT:
                            unlockOperation();
                            notifyLogoutFailureWithErrorMessage(error.toString());
                            break;
                    }
                }

                webView.loadUrl("about:blank");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The injection script runs first, and then two scripts that use
                // NativeBridgeObject: one sets its purpose store and the other starts the bridge.
                // This order happens again after every finished page load, not only the first.
                if (needsBridge) {
                    evaluateJavascriptInWebView(view, injectionScript);
                    loadMessageTypeAndPurposeSupport(view);
                    startBridge();
                }
                // A login succeeds when the next page in the main WebView finishes loading,
                // normally the main page URL loaded from the SSO response. A pending LOGOUT is not
                // settled here; it waits for a page message or a load error.
                if (affectCurrentOperation) {
                    switch (currentOperation) {
                        case LOGIN:
                            notifyLoginSuccess();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Runs script in the given WebView, using evaluateJavascript on KitKat and later. On older
     * versions it loads a javascript: URL instead.
     */
    private static void evaluateJavascriptInWebView(WebView webView, String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascript, null);
            return;
        }
        // The script is wrapped in a function in a javascript: URL, and newlines become
        // semicolons. For example, "a()\nb()" becomes javascript:(function(){ a();b() })().
        String ugly = String.format("javascript:(function(){ %s })()", javascript.replaceAll("\n", ";"));
        webView.loadUrl(ugly);
    }

    private void initializeWebView(
            final WebView webView,
            final boolean needsBridge,
            final boolean affectCurrentOperation) {

        WebSettings webSettings = webView.getSettings();
        // JavaScript is required both for the trading page and for the bridge scripts that are
        // injected.
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Removing before adding means a view re-initialized without a bridge never keeps an
        // interface from an earlier setup.
        webView.removeJavascriptInterface(BRIDGE_JAVASCRIPT_INTERFACE_NAME);

        if (needsBridge) {
            webView.addJavascriptInterface(bridgeJavascriptInterface, BRIDGE_JAVASCRIPT_INTERFACE_NAME);

        }
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        WebViewClient webViewClient = createWebViewClientForWebView(
                webView,
                needsBridge,
                affectCurrentOperation
        );
        webView.setWebViewClient(webViewClient);
    }

    /**
     * The order matters: the purpose store is filled first, the layout is inflated before any
     * findViewById, and the WebViews are configured last, after the views and the request queue
     * exist.
     */
    private void init(Context context) {

        declareSDKPurposeSupport();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.trading_view, this);
        loadInjectionScriptFromAsset(context);


        drawerLayout = findViewById(R.id.drawer_layout);
        // Locked closed, so the side panel can be opened only by code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        webview = findViewById(R.id.webview);
        sideWebview = findViewById(R.id.side_webview);

        titleTextView = findViewById(R.id.titleTextView);
        primaryButton = findViewById(R.id.primaryButton);

        // The side-panel header starts empty, with the button hidden until a setup message asks
        // for it.
        titleTextView.setText(null);
        primaryButton.setText(null);
        primaryButton.setVisibility(GONE);

        currentOperation = TradingViewOperationtype.NOTHING;

        requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.start();

        // Only the main WebView gets the bridge and drives the login and logout lock. The side
        // WebView has neither.
        initializeWebView(webview, true, true);
        initializeWebView(sideWebview, false, false);
    }

    private void loadMessageTypeAndPurposeSupport(WebView webView) {

        // The result is, for example, NativeBridgeObject._purposeSupportStore =
        // {"MESSAGE_TYPE__BOOM":["sidewebview.show",...],"MESSAGE_TYPE__ROUTE":[]}, with key and
        // array order not fixed because both come from hash collections.
        String script = String.format(
                "NativeBridgeObject._purposeSupportStore = %s",
                getPurposeSupportStoreJSONObject().toString()
        );

        evaluateJavascriptInWebView(webView, script);

    }

    private void startBridge() {
        // The bridge is always started in the main WebView, whichever view is passed to the store
        // loader.
        evaluateJavascriptInWebView(webview, "NativeBridgeObject._startBridge();");
    }

    // data processing

    private JSONObject getPurposeSupportStoreJSONObject() {

        // Converts the store into a JSON object that maps each message type to an array of
        // purposes. A failed put skips only that one entry.
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Set<String>> entry : purposeSupportStore.entrySet()) {

            String messageType = entry.getKey();
            Set<String> purposeSet = entry.getValue();
            // A null set is sent as an empty array, so the key stays present.
            if (null == purposeSet) {
                purposeSet = new HashSet<String>();
            }

            try {
                JSONArray purposeArray = new JSONArray(purposeSet);
                jsonObject.put(messageType, purposeArray);

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return jsonObject;
    }

    private void loadInjectionScriptFromAsset(Context context) {
        try {
            injectionScript = readStringFromAsset(context, "webview_onload_injection_script.js");
        } catch (IOException e) {
            // Falling back to an empty string means the injection step runs an empty script rather
            // than failing on a null one.
            injectionScript = "";

            SDKLogger sdkLogger = SDKLogger.sharedInstance();
            sdkLogger.log("Failed to load injection script for JS bridging");

            e.printStackTrace();
        }
    }

    private String readStringFromAsset(Context context, String assetName) throws IOException {
        BufferedReader reader = null;
        try {
            // Reads the asset as UTF-8 and appends '\n' to every line, the last one included. For
            // example, the lines "a" and "b" give "a\nb\n". The reader is closed in finally even
            // if reading fails.
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));

            String str;
            StringBuilder buf = new StringBuilder();
            while ((str = reader.readLine()) != null) {
                buf.append(str).append('\n');
            }
            return buf.toString();

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    // helpers

    private void processTradingViewEventInternally(TradingViewEvent event) {
        if (null == event) {
            return;
        }

        // Only two types have native side effects: a logout success clears the session and the
        // lock, and a Boom event acts on its "purpose" key. Any other type passes through
        // unchanged.
        switch (event.getEventType()) {
            case SSOLogoutSuccess:
                cleanUpForLogoutSuccess();
                break;

            case Boom:
                HashMap data = event.getData();
                String purpose = null;
                if (null != data) {
                    purpose = (String) data.get("purpose");
                }

                // A Boom event with null data has a null purpose and matches no branch.
                // load_and_show without a url is ignored.
                if ("sidewebview.load_and_show".equals(purpose)) {
                    String url = (String) data.get("url");
                    if (null == url) {
                        return;
                    }
                    loadAndShowSideWebView(url, false);
                    break;
                }

                if ("sidewebview.show".equals(purpose)) {
                    showSideWebView();
                    break;
                }

                if ("sidewebview.close".equals(purpose)) {
                    closeSideWebView();
                    break;
                }

                if ("sidewebview.setup".equals(purpose)) {
                    updateSidePanelHeaderBar(data);
                }
        }
    }


    /**
     * Binds the main WebView to the task and queues it, so the message is parsed later on the main
     * thread.
     */
    private void onReceiveMessageFromWebView(String jsonString) {
        ReceieveMessageFromWebViewTask task = new ReceieveMessageFromWebViewTask(
                webview,
                jsonString
        );
        task.execute();
    }

    /**
     * Always logs and then throws UnsupportedOperationException, whatever the arguments.
     */
    public void sendMessageToWebView(String messageType, JSONObject data) {
        SDKLogger.sharedInstance().log(String.format("Thrown UnsupportedOperationException: %s",
                "Invalid SDK use: sendMessageToWebView"));
        throw new UnsupportedOperationException("Invalid SDK use: sendMessageToWebView");
    }

    public void setDelegate(TradingViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Always logs and then throws. Purposes can be registered only through the internal variant
     * during init.
     */
    public void declareSupportForMessageTypeAndPurpose(String messageType, String purpose) {
        SDKLogger.sharedInstance().log(String.format(
                "Thrown UnsupportedOperationException: %s",
                "Invalid SDK use: declareSupportForMessageTypeAndPurpose"
        ));

        throw new UnsupportedOperationException("Invalid SDK use: declareSupportForMessageTypeAndPurpose");
    }

    /**
     * A null type is ignored. A null purpose still creates the type's empty set, and a repeated
     * purpose is stored once because the store uses sets.
     */
    private void declareSupportForMessageTypeAndPurposeInternal(String messageType, String purpose) {

        if (null == messageType) {
            return;
        }

        if (!purposeSupportStore.containsKey(messageType)) {
            purposeSupportStore.put(messageType, new HashSet<String>());
        }

        if (null == purpose) {
            return;
        }

        Set<String> purposeSet = purposeSupportStore.get(messageType);
        purposeSet.add(purpose);
    }

    // SSO

    public void loadSSOLink(String url) {

        // A busy call reports failure straight to the delegate and does not use
        // notifyLoginFailureWithErrorMessage, because that would release the lock held by the
        // running operation.
        if (currentOperation != TradingViewOperationtype.NOTHING) {
            SDKLogger.sharedInstance().log("another operation in progress");

            TradingViewEvent event = new TradingViewEvent(
                    TradingViewEvent.TradingViewEventType.SSOLoginFailure,
                    "another operation in progress"
            );

            if (null != delegate) {
                delegate.onReceiveEvent(event);
            }
            return;
        }

        // The lock is taken before the session data and WebView caches are cleared, so a second
        // call arriving at once is refused.
        currentOperation = TradingViewOperationtype.LOGIN;

        clearLoginData();

        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log(String.format("loading SSO url: %s", url));

        // On status true, the URLs are stored and the main page is loaded, and success waits for
        // that page to finish. Status false, or any missing key, ends the login with a failure.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                boolean failure = false;
                String failureReason = null;

                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        mainPageUrl = response.getString("next");
                        checkStatusUrl = response.getString("check");
                        logoutUrl = response.getString("logout");

                        SDKLogger sdkLogger = SDKLogger.sharedInstance();
                        sdkLogger.log("SSO status OK");
                        sdkLogger.log("redirecting to main page...");

                        webview.loadUrl(mainPageUrl);
                    } else {

                        failure = true;
                        failureReason = response.getString("errorMessage");
                    }
                } catch (JSONException e) {
                    failure = true;
                    failureReason = e.getLocalizedMessage();
                } finally {
                    // The finally block raises one failure for either path: status false uses the
                    // server's errorMessage, and a JSON error uses the exception text.
                    if (failure) {
                        notifyLoginFailureWithErrorMessage(failureReason);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyLoginFailureWithErrorMessage(error.getLocalizedMessage());
            }
        };

        // A GET with no body. Its result arrives through one of the two listeners above.
        JsonObjectRequestWithSDKHeaders request = new JsonObjectRequestWithSDKHeaders(
                Request.Method.GET,
                url,
                null,
                responseListener,
                errorListener
        );
        requestQueue.add(request);
    }

    /**
     * Releases the lock before notifying, so the delegate can start a new operation from its
     * callback.
     */
    private void notifyLoginSuccess() {
        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log("login success");
        unlockOperation();
        String message = "login success";
        if (null != delegate) {
            delegate.onReceiveEvent(new TradingViewEvent(
                    TradingViewEvent.TradingViewEventType.SSOLoginSuccess,
                    message
            ));
        }
    }

    /**
     * A null message becomes "login failure". The lock is released here, so callers must not
     * release it themselves.
     */
    private void notifyLoginFailureWithErrorMessage(String message) {
        if (null == message) {
            message = "login failure";
        }

        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log(String.format("login failure: %s", message));
        unlockOperation();
        if (null != delegate) {
            delegate.onReceiveEvent(new TradingViewEvent(
                    TradingViewEvent.TradingViewEventType.SSOLoginFailure,
                    message
            ));
        }
    }

    // logout

    private void cleanUpForLogoutSuccess() {
        // Runs when the page reports a logout success. It clears the URLs and caches and then
        // releases the LOGOUT lock.
        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log("logout success");
        clearLoginData();
        unlockOperation();
    }

    private void clearLoginData() {
        mainPageUrl = null;
        checkStatusUrl = null;
        logoutUrl = null;

        webview.clearCache(true);
        sideWebview.clearCache(true);
    }

    private void unlockOperation() {
        currentOperation = TradingViewOperationtype.NOTHING;
    }

    /**
     * Does not release the lock, because the busy case must leave the running operation locked.
     * Callers that own a LOGOUT release it themselves.
     */
    private void notifyLogoutFailureWithErrorMessage(String message) {
        if (null == message) {
            message = "logout failure";
        }

        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log(String.format("logout failure: %s", message));

        if (null != delegate) {
            delegate.onReceiveEvent(new TradingViewEvent(
                    TradingViewEvent.TradingViewEventType.SSOLogoutFailure,
                    message
            ));
        }
    }

    /**
     * Logout loads logoutUrl in the main WebView. It finishes only when the page sends a logout
     * success message or the main-frame load fails.
     */
    public void logout() {
        if (currentOperation != TradingViewOperationtype.NOTHING) {
            notifyLogoutFailureWithErrorMessage("another operation in progress");
            return;
        }

        currentOperation = TradingViewOperationtype.LOGOUT;

        // Without a prior successful login, logoutUrl is null, so the lock just taken is released
        // and failure is reported.
        if (null == logoutUrl || null == webview) {
            unlockOperation();
            notifyLogoutFailureWithErrorMessage("not logged in before");
            return;
        }

        SDKLogger sdkLogger = SDKLogger.sharedInstance();
        sdkLogger.log("logout");
        sdkLogger.log("sending logout request through webview...");

        webview.loadUrl(logoutUrl);
    }

}
