// Stand-in for Google's Play Licensing library (LVL, shipped as source, not on Maven): the policy
// that turns license server responses into an allow/deny decision.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
