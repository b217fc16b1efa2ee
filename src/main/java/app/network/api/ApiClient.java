package app.network.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.client.core.network.api.ApiService;
import app.main.common.data.config.ServerConfig;
import app.rightmenu.AppUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The app server client. Form requests (fields module, method, resName, ...) go as a POST to
 * "api" under ServerConfig.baseUrl and answer with a JSON object; the REST calls are in
 * ApiService. Callbacks run on the main thread.
 */
public class ApiClient {

    /** Path, under the base URL, that takes every module/method form request. */
    private static final String FORM_PATH = "api";

    public interface Listener {
        void onResponse(JSONObject response);
    }

    public interface ErrorListener {
        void onError(Exception error);
    }

    private static ApiClient instance;

    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final ApiService apiService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(new GsonConverterFactory(new Gson()))
                .build()
                .create(ApiService.class);
    }

    /** The client for the current ServerConfig.baseUrl (made again when the base URL changes). */
    public static synchronized ApiClient getInstance() {
        String url = ServerConfig.baseUrl.endsWith("/") ? ServerConfig.baseUrl : ServerConfig.baseUrl + "/";
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new ApiClient(url);
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /** The menu's dynamic layers (raw JSON body). */
    public retrofit2.Call<ResponseBody> getLayersCall() {
        return apiService.getDynamicLayers();
    }

    /** Posts the form fields to the app server; the answer is the whole JSON object. */
    public static void send(Map<String, String> params, Listener listener, ErrorListener errorListener) {
        ApiClient client = getInstance();
        client.enqueue(client.formRequest(params), listener, errorListener);
    }

    /** As send, failing at once when the device has no network. */
    public static void sendRequest(Context context, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        if (context != null && !AppUtils.isNetworkAvailable(context)) {
            ApiClient client = getInstance();
            client.mainHandler.post(() -> errorListener.onError(new IOException("no network")));
            return;
        }
        send(params, listener, errorListener);
    }

    /** A routing request (fields method getCarRoute, ..., p1[lng], p1[lat], p2[lng], p2[lat]). */
    public static void getRoute(Activity activity, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        sendRequest(activity, params, listener, errorListener);
    }

    /**
     * GETs a JSON object from url (absolute, or relative to the base URL) with params, if any,
     * as query parameters.
     */
    public static void getJson(String url, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        ApiClient client = getInstance();
        HttpUrl parsed = url == null ? null : HttpUrl.parse(client.baseUrl).resolve(url);
        if (parsed == null) {
            client.mainHandler.post(() -> errorListener.onError(new IOException("bad url: " + url)));
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        client.enqueue(new Request.Builder().url(builder.build()).get().build(), listener, errorListener);
    }

    private Request formRequest(Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        return new Request.Builder().url(baseUrl + FORM_PATH).post(form.build()).build();
    }

    private void enqueue(Request request, Listener listener, ErrorListener errorListener) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> errorListener.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + request.url());
                    }
                    JSONObject json = new JSONObject(body != null ? body.string() : "");
                    mainHandler.post(() -> listener.onResponse(json));
                } catch (IOException | JSONException e) {
                    mainHandler.post(() -> errorListener.onError(e));
                }
            }
        });
    }

    /** Reads response bodies with Gson (the calls send forms and queries only). */
    private static final class GsonConverterFactory extends Converter.Factory {
        private final Gson gson;

        GsonConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return body -> {
                try (Reader reader = body.charStream()) {
                    return adapter.fromJson(reader);
                }
            };
        }
    }
}
