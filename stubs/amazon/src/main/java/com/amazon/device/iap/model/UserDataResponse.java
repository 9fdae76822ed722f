// Stand-in for the Amazon Appstore SDK (not served by any package registry): the answer to
// PurchasingService.getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    private final UserData userData;

    public UserDataResponse(UserData userData) {
        this.userData = userData;
    }

    public UserData getUserData() {
        return userData;
    }
}
