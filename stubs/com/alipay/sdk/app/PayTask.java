// Stand-in for Alipay's PayTask: every payment answers cancelled/unpaid (resultStatus 6001), unless a test set the next result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> nextResult;

    public PayTask(Activity activity) {
    }

    /**
     * This stub never reaches Alipay and answers at once, while the real payV2 carries out the
     * payment and blocks until the user finishes it.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            if (nextResult != null) {
                Map<String, String> result = nextResult;
                nextResult = null;
                return result;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }

    /** Test hook, never called by the app: the map the next payV2 call returns (once). */
    public static void setNextResultForTest(Map<String, String> result) {
        synchronized (PayTask.class) {
            nextResult = new HashMap<>(result);
        }
    }
}
