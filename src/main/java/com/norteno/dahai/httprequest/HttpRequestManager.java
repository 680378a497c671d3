/*
 * Sends form-encoded POSTs and query-string GETs through one OkHttp client and delivers each
 * result to a ResponseCallback on the main thread. The static get/post helpers reach a singleton
 * that gives each request a rising id, recording its callback and Call under that id plus the id
 * under its url; the returned RequestTask carries the id for cancelling. OkHttp's worker thread
 * runs dispatchResult, which parses the body and posts a Runnable to the main looper that claims
 * the callback through takeCallback, so a cancel made before it runs drops the result. POST
 * parameters first get common fields and a signature.
 */
package com.norteno.dahai.httprequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.widget.Toast;

import com.logging.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norteno.dahai.MainApplication;
import com.norteno.dahai.R;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.httprequest.callback.ResponseCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.tools.ScreenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求管理器
 */
public class HttpRequestManager {

    /**
     * volatile is what makes the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile HttpRequestManager instance = null;
    /**
     * Static, so one toast is shared: checkNetwork replaces it and release cancels it.
     */
    private static Toast currentToast;
    /**
     * Ids start at 1; the counter is only changed inside the synchronized enqueue.
     */
    private int requestCounter = 0;
    /**
     * Presence of an id here means its result is still awaited; a request sent without a callback
     * is stored with a null value.
     */
    private SparseArray<ResponseCallback> callbacks = new SparseArray<>();
    private SparseArray<Call> calls = new SparseArray<>();
    /**
     * Entries are added per request and cleared only by cancelAllRequests, so ids of finished
     * requests stay listed.
     */
    private HashMap<String, ArrayList<Integer>> urlToRequestIds = new HashMap<>();
    private OkHttpClient httpClient;
    private Gson gson;
    private Handler mainHandler;

    public static HttpRequestManager getInstance() {
        if (instance == null) {
            synchronized (HttpRequestManager.class) {
                if (instance == null) {
                    instance = new HttpRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 释放资源
     */
    public static void release() {
        // The instance itself is kept, so later get or post calls reuse it and its cookies.
        if (instance != null) {
            instance.cancelAllRequests();
        }
        if(currentToast!=null){
            currentToast.cancel();
            currentToast = null;
        }
    }

    private HttpRequestManager() {
        // Cookies live only in memory, keyed by url.host(). Each response replaces the whole stored
        // list for its key instead of merging.
        CookieJar cookieJar = new CookieJar() {

            private final HashMap<String, List<Cookie>> cookies = new HashMap<>();

            @Override
            public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> list) {
                cookies.put(url.host(), list);
            }

            @Override
            public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
                List<Cookie> cookiesList = cookies.get(url.host());
                // A host with no stored cookies gets an empty list.
                return cookiesList != null ? cookiesList : new ArrayList<Cookie>();
            }
        };
        httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
        gson = new Gson();
        // Bound to the main looper, so every Runnable posted by parseResponse and deliverError
        // runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static RequestTask get(String url) {
        return get(url, null, null);
    }

    public static RequestTask get(String url, ArrayMap<String, Object> params) {
        return get(url, params, null);
    }

    public static RequestTask get(String url, ResponseCallback callback) {
        return get(url, null, callback);
    }

    public static RequestTask get(String url, ArrayMap<String, Object> params, ResponseCallback callback) {
        return HttpRequestManager.getInstance().executeGet(url, params, callback);
    }

    public static RequestTask post(String url, ArrayMap<String, Object> params) {
        return post(url, params, null);
    }

    public static RequestTask post(String url, ArrayMap<String, Object> params, ResponseCallback callback) {
        return HttpRequestManager.getInstance().executePost(url, params, callback);
    }

    public static void cancel(int id) {
        getInstance().cancelRequest(id);
    }

    public static void cancelByUrl(String url) {
        HttpRequestManager.getInstance().cancelRequestsForUrl(url);
    }

    /**
     * 请求网络
     * @param url 请求地址
     * @param params 请求参数
     */
    private RequestTask executeGet(String url, ArrayMap<String, Object> params, ResponseCallback callback) {
        // Builds the query by plain concatenation in the map's iteration order, with no encoding:
        // url "/x" with a=1 and b=2 becomes "/x?a=1&b=2". GET requests receive no common
        // parameters or signature.
        if (params != null && !params.isEmpty()) {
            String joinedUrl = url + "?";
            boolean isFirst = true;
            for (String key : params.keySet()) {
                if (isFirst) {
                    joinedUrl = joinedUrl + key + "=" + params.get(key);
                    isFirst = false;
                } else {
                    joinedUrl = joinedUrl + "&" + key + "=" + params.get(key);
                }
            }
            url = joinedUrl;
        }
        final Request request = new Request.Builder().url(url).build();
        return enqueue(request, callback);
    }

    private RequestTask executePost(String url, ArrayMap<String, Object> params, ResponseCallback callback) {
        final FormBody.Builder bodyBuilder = new FormBody.Builder();
        // With null params the body is empty and neither common fields nor a signature are added.
        if (params != null) {
            // Mutates the caller's map, so after the call it holds the common fields and
            // dahaiSign.
            addCommonParams(params);
            for (String key : params.keySet()) {
                if (params.get(key) != null) {
                    bodyBuilder.add(key, params.get(key).toString());
                }
            }
        }
        final Request request = new Request.Builder().url(url).post(bodyBuilder.build()).build();
        return enqueue(request, callback);
    }

    /**
     * 添加公共的请求参数，如token、签名信息等
     * @param params 请求参数Map
     */
    private void addCommonParams(@NonNull final ArrayMap<String, Object> params) {
        // dahaiKey takes part only in the signature; it is removed again before the body is built.
        params.put("dahaiKey", "YOUR_API_KEY");
        // Seconds since the epoch, so a map reused for a new call is signed with a fresh time.
        params.put("dahaiTime", System.currentTimeMillis() / 1000L);
        params.put("product_line", "learnhub");
        params.put("sourcePort", "android");
        params.put("dataFrom", "android_toeflapp");
        params.put("app_version", ScreenUtils.getAppVersion(MainApplication.getContext()));
        // With no current user, passport_id and dahaiToken are both sent as 0.
        final UserBean bean = UserDbManager.getInstance(MainApplication.getContext()).getCurrentUser();
        if(bean != null) {
            params.put("passport_id",bean.getPassportId());
            params.put("dahaiToken",bean.getDahaiToken());
        } else {
            params.put("passport_id",0);
            params.put("dahaiToken",0);
        }
        // A reused map still holds the previous dahaiSign, which must not be signed into the new
        // one.
        params.remove("dahaiSign");
        // Null values are not sent, so they must not be signed either.
        params.values().removeAll(Collections.singleton(null));
        final Set<String> keySet = params.keySet();
        final List<String> list = new ArrayList<String>(keySet);
        // Natural String order, which is case-sensitive, so uppercase keys sort before lowercase
        // ones.
        Collections.sort(list);
        String signStr = "";
        // Joins key=value pairs with "&" and no trailing separator: if the map held only a=1 and
        // b=2, signStr would be "a=1&b=2".
        for (int i = 0; i < list.size(); i++)
        {
            final String key = list.get(i);
            final Object value = params.get(key);
            if (i == (list.size() - 1))
            {
                signStr +=  key + "=" + value ;
            }
            else
            {
                signStr +=  key + "=" + value + "&";
            }
        }
        final String signature = ScreenUtils.sign(signStr);
        params.remove("dahaiKey");
        // Only the signature goes out, in the place of dahaiKey.
        params.put("dahaiSign", signature);
    }

    /**
     * Synchronized, so the counter and all three maps change together, and dispatchResult, which
     * locks the same object, cannot read a callback until registration is finished.
     */
    private synchronized RequestTask enqueue(Request request, final ResponseCallback callback) {
        requestCounter++;
        final int requestId = requestCounter;
        String url = request.url().toString();
        final RequestTask requestTask = new RequestTask(requestId, url);
        // With no network, onFailure(null, null) runs at once on the calling thread and the
        // request is never registered, so cancelling its task does nothing; with a null callback
        // the check and its toast are skipped and the request is sent.
        if (null != callback && !checkNetwork()) {
            callback.onFailure(null, null);
            return requestTask;
        }

        final Call call = httpClient.newCall(request);
        callbacks.put(requestId, callback);
        calls.put(requestId, call);

        // The key is OkHttp's url string, including any GET query, so cancelByUrl needs that same
        // full string.
        ArrayList<Integer> idArray = urlToRequestIds.get(url);
        if (null == idArray) {
            idArray = new ArrayList<>();
            urlToRequestIds.put(url, idArray);
        }
        idArray.add(requestId);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dispatchResult(requestTask, call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                dispatchResult(requestTask, call, response, null);
            }
        });

        return requestTask;
    }

    /**
     * Runs on an OkHttp thread, so it reads the maps under the manager's lock. A missing callback
     * means the request was cancelled or had none, and the result is dropped (its body closed).
     */
    private void dispatchResult(final RequestTask task, final Call call, final Response response, IOException ex) {
        // The callback is only read here; takeCallback removes it later on the main thread.
        final int requestId = task.getId();
        final ResponseCallback callback;
        synchronized (this) {
            callback = callbacks.get(requestId);
        }
        if (callback != null) {
            if (response != null) {
                try {
                    // string() reads and closes the body. An IOException, a JSONException for a
                    // body with no "{", or a JsonSyntaxException from HttpResultCallback's result
                    // parsing all go to deliverError with the request.
                    parseResponse(task, response.body().string(), callback);
                } catch (IOException | JsonSyntaxException | JSONException e) {
                    deliverError(call.request(), e, requestId);
                }
            } else {
                deliverError(call.request(), ex, requestId);
            }
        } else if (response != null) {
            response.close();
        }
    }

    /**
     * Removing the callback and the Call together makes the first claimant win; any later Runnable
     * for the same id gets null and does nothing.
     */
    private synchronized ResponseCallback takeCallback(int requestId) {
        final ResponseCallback callback = callbacks.get(requestId);
        if (callback != null) {
            callbacks.remove(requestId);
            calls.remove(requestId);
        }
        return callback;
    }

    @SuppressWarnings("unchecked")
    private void parseResponse(final RequestTask task, final String response, final ResponseCallback callback) throws JSONException {
        // Bodies containing no "{" reach String callbacks as they are and fail any other callback.
        if (null == response || response.indexOf("{") != -1 || String.class.equals(callback.getType())) {
            Logger.json(response);
            if (!String.class.equals(callback.getType())) {
                if (callback instanceof HttpResultCallback) {
                    // status and error_code default to 0 and message to "" when absent.
                    final JSONObject jsonObject = new JSONObject(response);
                    final HttpResult result = new HttpResult<>();
                    result.setStatus(jsonObject.optInt("status"));
                    result.setMessage(jsonObject.optString("message"));
                    result.setErrorCode(jsonObject.optInt("error_code"));
                    // Parsed on the worker thread, so a JsonSyntaxException here reaches onFailure
                    // with the request; a missing "result" gives "", which Gson turns into null.
                    result.setResult(gson.fromJson(jsonObject.optString("result"), callback.getType()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ResponseCallback pendingCallback = takeCallback(task.getId());
                            if (pendingCallback != null) {
                                ((HttpResultCallback) pendingCallback).onHttpResult(task, result);
                            }
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final ResponseCallback pendingCallback = takeCallback(task.getId());
                            if (pendingCallback != null) {
                                try {
                                    // Parsed on the main thread, and a failure reaches onFailure
                                    // with a null request, unlike the HttpResultCallback path.
                                    pendingCallback.onSuccess(task, gson.fromJson(response, pendingCallback.getType()));
                                } catch (JsonSyntaxException e) {
                                    pendingCallback.onFailure(null, e);
                                }
                            }
                        }
                    });
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ResponseCallback pendingCallback = takeCallback(task.getId());
                        if (pendingCallback != null) {
                            try {
                                // String callbacks receive the raw body, even one with no "{".
                                pendingCallback.onSuccess(task, response);
                            } catch (JsonSyntaxException e) {
                                pendingCallback.onFailure(null, e);
                            }
                        }
                    }
                });
            }
        } else {
            // Caught in dispatchResult and turned into a failure callback.
            throw new JSONException("not a JSON body: " + response);
        }
    }

    /**
     * Posted rather than called directly, so failures also reach the callback on the main thread,
     * and only if it was not cancelled meanwhile.
     */
    private void deliverError(final Request request, final Exception exception, final int requestId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResponseCallback responseCallback = takeCallback(requestId);
                if (null != responseCallback) {
                    responseCallback.onFailure(request, exception);
                }
            }
        });
    }

    /**
     * The callback is removed even when the Call is already gone, so a result posted but not yet
     * run is dropped; unknown ids change nothing.
     */
    private synchronized void cancelRequest(int requestId) {
        callbacks.remove(requestId);
        final Call call = calls.get(requestId);
        if (null != call) {
            calls.remove(requestId);
            call.cancel();
        }
    }

    /**
     * Ids of finished requests are still listed, but cancelling them is harmless since the maps no
     * longer hold them; the nested call re-enters the same lock.
     */
    private synchronized void cancelRequestsForUrl(String url) {
        final ArrayList<Integer> idArray = urlToRequestIds.get(url);
        if (null != idArray && !idArray.isEmpty()) {
            for (Integer requestId : idArray) {
                cancelRequest(requestId);
            }
        }
    }

    /**
     * Pending results find no callback afterwards and are dropped; results already delivered are
     * unaffected.
     */
    private synchronized void cancelAllRequests() {
        callbacks.clear();
        urlToRequestIds.clear();
        for (int i = 0, len = calls.size(); i < len; i++) {
            Call call = calls.valueAt(i);
            if (null != call) {
                call.cancel();
            }
        }
        calls.clear();
    }

    /**
     * 检测网络是否可用，不可用时弹出提示
     * @return 是否可用
     */
    public static boolean checkNetwork() {
        final Context appContext = MainApplication.getContext();
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(appContext);
        if (!isNetworkAvailable) {
            // Cancelling the previous toast keeps repeated failures from queueing one toast after
            // another.
            if(currentToast != null){
                currentToast.cancel();
            }
            currentToast = Toast.makeText(appContext, R.string.network_invaild, Toast.LENGTH_SHORT);
            currentToast.show();
        }
        return isNetworkAvailable;
    }

}
