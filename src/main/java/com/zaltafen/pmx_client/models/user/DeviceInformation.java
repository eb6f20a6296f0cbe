package com.zaltafen.pmx_client.models.user;

import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;

/**
 * Identifies this device to the server, e.g. when its user logs out.
 */
public class DeviceInformation {
    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * Reads ANDROID_ID when the object is built, so PMXApplication.getInstance() must already
     * return the running application.
     */
    public DeviceInformation() {
        mDeviceId = Settings.Secure.getString(PMXApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
