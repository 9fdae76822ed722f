// Stand-in for Google's Play Licensing library (LVL): the license check. No license server is
// reached: every check is answered at once with NOT_LICENSED, given to the policy, and the callback
// gets the policy's decision.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED, null);
        if (!policy.allowAccess()) {
            callback.dontAllow(Policy.NOT_LICENSED);
        } else {
            callback.allow(Policy.LICENSED);
        }
    }
}
