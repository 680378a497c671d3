/*
 * Tests HttpRequestManager.post against a JDK HttpServer on a free local port. The server's
 * handler decodes each form body into received and replies with whatever JSON or text is in
 * answer. Each test sets answer, posts, and waits for its callback. The tests check that the
 * common fields and a sign computed from them are added and that the status field decides success
 * or error. They also check that a plain text body reaches a String callback.
 */
package com.norteno.dahai.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.norteno.dahai.TestServer;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.db.UserBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestManagerTest {
    private HttpServer server;
    private String url;
    /** The JSON the local server answers with, and the form fields it last received. */
    private volatile String answer;
    /**
     * Sorted by key, which the sign check depends on; the handler fills it on a server thread,
     * hence the lock.
     */
    private final Map<String, String> received = new TreeMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes the whole body one token.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            synchronized (received) {
                for (String pair : body.split("&")) {
                    // Splitting with limit 2 keeps any further '=' inside the value.
                    String[] kv = pair.split("=", 2);
                    received.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            // Read on the server thread, which is why answer is volatile.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The handler is mounted at "/", so any path gets the same answer; this one has the shape
        // of the search endpoint.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/teach/api/mission/search";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Posts {search=数学} and returns what the callback got: [code or "success", message or result]. */
    private Object[] post() {
        // Slot 0 holds "success" or the error code, slot 1 the result or message, and slot 2 is
        // set only by onFailure.
        final Object[] got = new Object[3];
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("search", "数学");
        HttpRequestManager.post(url, params, new HttpResultCallback<UserBean>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable UserBean response) {
                got[0] = "success";
                got[1] = response;
            }

            @Override
            public void onError(int errorCode, String msg) {
                got[0] = errorCode;
                got[1] = msg;
                // Keeps the base error handling; the status-zero test shows onFailure is reached
                // too.
                super.onError(errorCode, msg);
            }

            @Override
            public void onFailure(Request request, Exception e) {
                got[2] = "failure";
            }
        });
        // Waits on slot 0, so a call that reached only onFailure would fail here.
        assertTrue(TestServer.waitFor(() -> got[0] != null));
        return got;
    }

    @Test
    public void postSendsCommonParamsWithASignRebuiltFromThemAndStatusOneIsSuccess() throws Exception {
        UserBean user = new UserBean();
        user.setUid(5);
        user.setPassportId(77);
        user.setDahaiToken("tok");
        // The stored user provides the passport_id and dahaiToken that post adds to every request.
        UserDbManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        answer = "{\"status\":1,\"message\":\"\",\"error_code\":0,\"result\":{\"id\":9,\"name\":\"学生\"}}";

        Object[] got = post();
        assertEquals("success", got[0]);
        // The result object maps its id onto the uid field, so 9 comes back from getUid.
        assertEquals(9, ((UserBean) got[1]).getUid());
        assertEquals("学生", ((UserBean) got[1]).getName());

        Map<String, String> fields = new TreeMap<>(received);
        // Exactly these nine fields must be sent: the one given parameter plus eight added by
        // post.
        assertEquals(new HashSet<>(Arrays.asList("search", "dahaiTime", "product_line", "sourcePort", "dataFrom",
                "app_version", "passport_id", "dahaiToken", "dahaiSign")), fields.keySet());
        assertEquals("数学", fields.get("search"));
        assertEquals("77", fields.get("passport_id"));
        assertEquals("tok", fields.get("dahaiToken"));
        // The sign is rebuilt by dropping dahaiSign, adding dahaiKey in sorted position, and
        // joining key=value pairs with "&" using the decoded values, for example {a=1, b=2}
        // becomes "a=1&b=2".
        String sign = fields.remove("dahaiSign");
        fields.put("dahaiKey", "YOUR_API_KEY");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            // Formatter prints each byte unsigned as two lowercase hex digits, so a byte of -1
            // becomes "ff".
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), sign);
    }

    @Test
    public void aPlainTextBodyReachesAStringCallback() {
        // A body that is not JSON must reach a String callback unchanged.
        answer = "OK";
        final String[] got = new String[1];
        HttpRequestManager.post(url, new ArrayMap<String, Object>(), new FinalTypeCaptureCallback<String>() {
            @Override
            public void onSuccess(RequestTask task, @Nullable String response) {
                got[0] = response;
            }
        });
        assertTrue(TestServer.waitFor(() -> got[0] != null));
        assertEquals("OK", got[0]);
    }

    @Test
    public void statusZeroGivesOnErrorWithTheCodeAndReachesOnFailure() {
        // Status 0 must route the error_code and message to onError.
        answer = "{\"status\":0,\"message\":\"登录已过期，请重新登录\",\"error_code\":-3003,\"result\":null}";
        Object[] got = post();
        assertEquals(-3003, got[0]);
        assertEquals("登录已过期，请重新登录", got[1]);
        assertEquals("failure", got[2]);
    }
}
