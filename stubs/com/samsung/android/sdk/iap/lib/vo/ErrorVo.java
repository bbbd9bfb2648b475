/* Stand-in for Samsung IAP SDK's error value (com.samsung.android.sdk.iap.lib.vo.ErrorVo). */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private int errorCode;
    private String errorString = "";
    private String errorDetailsString = "";

    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public void setErrorDetailsString(String errorDetailsString) {
        this.errorDetailsString = errorDetailsString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getErrorDetailsString() {
        return errorDetailsString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString + ", ErrorDetailsString: " + errorDetailsString;
    }
}
