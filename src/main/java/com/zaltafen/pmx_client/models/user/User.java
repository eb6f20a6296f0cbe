package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user account: sent with email and password to log in or register; the server answers with
 * the account, its auth token and its subscriptions.
 */
public class User {
    @SerializedName("email")
    public String mEmail;
    @SerializedName("password")
    private String mPassword;
    @SerializedName("auth_token")
    public String mAuthToken;
    @SerializedName("subscriptions")
    public List<Subscription> mSubscriptions;

    public User(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * Gson leaves out null fields by default. A login body has only email and password until the
     * server's answer fills in the token and subscriptions.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
