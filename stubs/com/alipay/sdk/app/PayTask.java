/*
 * Stand-in for Alipay's SDK PayTask (com.alipay.sdk.app.PayTask), its H5 interceptor only. A URL of Alipay's
 * (scheme alipays/alipay, or a host under alipay.com) is taken over and answered on the main thread. No payment
 * goes through (resultCode 6001, no return URL) unless a test calls setPays(true): then 9000 and the URL's
 * return_url.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class PayTask {
    public interface H5PayCallback {
        void onPayResult(H5PayResultModel result);
    }

    public static class H5PayResultModel {
        private final String resultCode;
        private final String returnUrl;

        H5PayResultModel(String resultCode, String returnUrl) {
            this.resultCode = resultCode;
            this.returnUrl = returnUrl;
        }

        public String getResultCode() {
            return resultCode;
        }

        public String getReturnUrl() {
            return returnUrl;
        }
    }

    private static boolean pays;

    public static void setPays(boolean paying) {
        pays = paying;
    }

    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        boolean alipay = "alipays".equals(uri.getScheme()) || "alipay".equals(uri.getScheme())
                || (host != null && (host.equals("alipay.com") || host.endsWith(".alipay.com")));
        if (!alipay) return false;
        String returnUrl = pays && uri.isHierarchical() ? uri.getQueryParameter("return_url") : null;
        H5PayResultModel result = new H5PayResultModel(pays ? "9000" : "6001", returnUrl == null ? "" : returnUrl);
        new Handler(Looper.getMainLooper()).post(() -> callback.onPayResult(result));
        return true;
    }
}
