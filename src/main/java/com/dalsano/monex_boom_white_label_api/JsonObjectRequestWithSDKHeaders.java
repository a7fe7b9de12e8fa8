/*
 * Volley JSON request that adds SDK identification headers to every call. Both constructors only
 * pass their arguments through to JsonObjectRequest, so method, body and callbacks behave as in
 * the parent.
 */
package com.dalsano.monex_boom_white_label_api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class JsonObjectRequestWithSDKHeaders extends JsonObjectRequest {
  public JsonObjectRequestWithSDKHeaders(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
  }
  public JsonObjectRequestWithSDKHeaders(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(url, jsonRequest, listener, errorListener);
  }

  /**
   * Builds a fresh map on each call holding just three headers, for example MB_SDK_VERSION "0.4.0"
   * taken from BuildConfig.VERSION_NAME through TradingApi, plus the fixed platform marker.
   */
  @Override
  public Map<String,String> getHeaders() {
    HashMap<String,String> customHeaders = new HashMap<>();
    customHeaders.put("MB_SDK_VERSION", TradingApi.versionCode());
    customHeaders.put("MB_SDK_VERSION_HASH", TradingApi.versionHash());
    customHeaders.put("MB_SDK_PLATFORM", "android");
    return customHeaders;
  }
}
