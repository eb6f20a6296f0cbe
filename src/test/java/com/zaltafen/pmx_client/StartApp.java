package com.zaltafen.pmx_client;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: Android's part is played by Robolectric. Starts the server stand-in and the kiosk as
 * the launcher would, then writes target/screens/main.png and prints the texts on screen.
 * Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        // The server comes up before the kiosk, which fetches its profile on start.
        server.start(StubServer.DEFAULT_PORT);
        // The finally frees the port even when startup or the screenshot fails.
        try {
            MainActivity activity = KioskHost.startKiosk();
            File screen = new File("target/screens/main.png");
            // The native graphics mode on the class is what makes this a drawn image.
            KioskHost.saveScreen(activity, screen);
            System.out.println("Screen: " + screen.getAbsolutePath());
            for (String text : KioskHost.getVisibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
