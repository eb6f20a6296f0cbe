package com.zaltafen.server.communication.tools;

/**
 * A class representation of the Api urls.
 * 
 * @hide
 */
public class ApiUrls {

    /** Url to login the user */
    public String mLoginUrl;

    /** Url to register the user */
    public String mRegisterUrl;

    /** Url of the amazon product purchases */
    public String mAmazonPurchasesUrl;

    /** Google product purchases */
    public String mGooglePurchasesUrl;

    /** Amazon subscriptions list */
    public String mAmazonSubscriptionsUrl;

    /** Google subscription list */
    public String mGoogleSubscriptionsUrl;

    /** Logout url */
    public String mLogoutUrl;

    /** Google purchase state */
    public String mGoogleRestoreUrl;

    /** Amazon purchase state */
    public String mAmazonRestoreUrl;

    /** Url of the search*/
    public String mSearchUrl;

    /** Url of the new terms & conditions. */
    public String mConditionsUrl;

    /** Url of the new vouchers.*/
    public String mVouchersUrl;

    /** Url of the promotions.*/
    public String mPromotionUrl;

    /** Url of the profile icons.*/
    public String mProfileIconUrl;

    /** The covers server url. */
    public String mCoversUrl;

    /** The applications terms & conditions url. */
    public String mTermsUrl;

    /** The GCM RegisterId URL to register a GCM registration ID. */
    public String mGCMRegisterIdUrl;
}
