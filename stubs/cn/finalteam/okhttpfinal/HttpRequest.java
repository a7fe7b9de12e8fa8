// Stand-in for the okhttpfinal library (not served by any registry): only what this app calls.
package cn.finalteam.okhttpfinal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form through OkHttp and reports to the callback on the main thread.
 */
public class HttpRequest {
    /** The code onFailure gets when no HTTP answer arrived. */
    public static final int ERROR_NETWORK = 0;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(String url, RequestParams params, OkHttpClient.Builder builder,
                            final BaseHttpRequestCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : params.formData.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        for (Map.Entry<String, String> header : params.headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        callback.onStart();
        builder.build().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, ERROR_NETWORK, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                boolean ok = response.isSuccessful();
                deliver(callback, ok, response.code(), ok ? body : response.message());
                response.close();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final BaseHttpRequestCallback callback, final boolean success,
                                final int code, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(text);
                } else {
                    callback.onFailure(code, text);
                }
                callback.onFinish();
            }
        });
    }
}
