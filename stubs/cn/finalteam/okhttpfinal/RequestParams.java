// Stand-in for the okhttpfinal library (not served by any registry): only what this app calls.
package cn.finalteam.okhttpfinal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form fields and headers of one request.
 */
public class RequestParams {
    final Map<String, String> formData = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();

    public void addFormDataPart(String name, String value) {
        formData.put(name, value == null ? "" : value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
