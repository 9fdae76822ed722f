// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): its constants.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    /** errorCode of an ErrorVo when the call succeeded. */
    public static final int IAP_ERROR_NONE = 0;
    /** errorCode of an ErrorVo when the call failed for any reason but a cancel. */
    public static final int IAP_ERROR_COMMON = -1;

    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE,
        OPERATION_MODE_PRODUCTION
    }
}
