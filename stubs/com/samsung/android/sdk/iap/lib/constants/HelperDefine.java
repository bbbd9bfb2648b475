/* Stand-in for Samsung IAP SDK's constants (com.samsung.android.sdk.iap.lib.constants.HelperDefine): operation modes. */
package com.samsung.android.sdk.iap.lib.constants;

public final class HelperDefine {
    public enum OperationMode { OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST }
}
