// Stand-in for Google's Play Licensing library (LVL): the answer to a license check, with the
// policy's reason (Policy.LICENSED, NOT_LICENSED or RETRY) or an error code.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
