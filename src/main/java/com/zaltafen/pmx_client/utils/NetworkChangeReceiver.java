package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Watches the connectivity (registered by PMXApplication): tells the views that it changed and,
 * when the device is online again and the wifi rule allows it, resumes the unfinished downloads.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posted on every change, online or offline, so views refresh even when downloads do not
        // resume.
        EventBusProvider.getInstance().post(new NetworkChangedEvent());
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Resumes only when online and isDownloadAllowed agrees; otherwise downloads wait for the
        // next change.
        if (NetworkHelper.isNetworkAvailable() && downloadManager.isDownloadAllowed()) {
            downloadManager.handleInternetReconnection();
        }
    }
}
