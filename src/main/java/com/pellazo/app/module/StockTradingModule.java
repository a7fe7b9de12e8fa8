/*
 * Opens StockTradingActivity with values passed from JS, and gives JS the data string from the
 * current Activity's intent. enterStockTrading copies sso_url, title_text, ERM2819, ERM2005 and
 * tips into intent extras under the same keys. dataToJS reports through one of its two callbacks.
 */
package com.pellazo.app.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pellazo.app.activity.StockTradingActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class StockTradingModule extends ReactContextBaseJavaModule {

    private final ReactContext context;

    public StockTradingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context= reactContext;
    }


    @ReactMethod  // <- 注解 @ReactMethod 相当于将方法放到JS中可以使用 Android 中标配 @JavascriptInterface
    public void enterStockTrading(ReadableMap map) {
        Intent intent = new Intent(context, StockTradingActivity.class);
        String sso_Url = map.getString("sso_url");
        String title_text = map.getString("title_text");
        String erm2819 = map.getString("ERM2819");
        String erm2005 = map.getString("ERM2005");
        String tips = map.getString("tips");
        Log.d("rollin", "进入module");
        // setFlags replaces any flags already on the intent. NEW_TASK is required because the
        // start comes from the React context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sso_url", sso_Url);
        intent.putExtra("title_text", title_text);
        intent.putExtra("ERM2819", erm2819);
        intent.putExtra("ERM2005", erm2005);
        intent.putExtra("tips", tips);
        context.startActivity(intent);
    }

    // 通过回调的形式把Android原生的获取的数据传递给JS
    @ReactMethod
    public void dataToJS(Callback successBack, Callback errorBack){
        try {
            // If there is no current Activity, the resulting NullPointerException is caught below
            // and its message goes to errorBack.
            Intent intent = getCurrentActivity().getIntent();
            String result = intent.getStringExtra("data");
            // An empty or missing data extra is replaced by the fixed text 没有数据 ("no data"), so
            // successBack always receives a non-empty string.
            if(TextUtils.isEmpty(result)){
                result = "没有数据";
            }
            successBack.invoke(result);
        } catch(Exception e) {
            errorBack.invoke(e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "StockTradingModule";
    }
}
