package com.pellazo.app.module.ETComModule.ETGooglePay.util;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of a request to the bank's server: it keeps the parameters; each request names its URL and
 * reads its answer.
 */
public abstract class HttpApiUtil {
    protected final Map<String, String> params = new LinkedHashMap<>();

    public void addParams(String name, String value) {
        params.put(name, value);
    }

    protected abstract String getUrl();

    protected abstract void parseData(JSONObject json) throws Exception;
}
