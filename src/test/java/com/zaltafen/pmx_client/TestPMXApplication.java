package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.zaltafen.pmx_client.utils.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The application as Robolectric hosts it (robolectric.properties): each test is a new process of
 * the app, and before the app binds its DownloadService, the host's part that Android does and
 * Robolectric only records is done, the service is created and registered for the binding.
 */
public class TestPMXApplication extends PMXApplication {

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the app starts in a new process.
        KioskHost.startNewProcess();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class);
        // Registered and created before super.onCreate, where the app may bind DownloadService.
        // The binding gets the binder of this very instance.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, DownloadService.class), controller.get().onBind(null));
        controller.create();
        super.onCreate();
    }
}
