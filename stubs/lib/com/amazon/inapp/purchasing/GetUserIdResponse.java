// Stand-in for Amazon In-App Purchasing v1 GetUserIdResponse: the store's id of the current user.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    private final String mUserId;

    public GetUserIdResponse(String userId) {
        mUserId = userId;
    }
}
