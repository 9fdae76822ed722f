// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): the outcome of a
// helper call, HelperDefine.IAP_ERROR_NONE when it succeeded.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
