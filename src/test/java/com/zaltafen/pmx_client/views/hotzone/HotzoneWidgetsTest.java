/*
 * Opens edition 101 from the kiosk and taps the page-1 hotzones that setUp adds, checking the
 * screen, intent or on-page media each tap produces. setUp rewrites a copy of the server data so
 * that the first page of the first edition gains nine widgets, then serves that copy from a
 * StubServer. Each test opens the reader through openReader before tapping, because tapWidget and
 * getPage read mReader. tapWidget turns page pixels into screen points and dispatches a tap.
 * openScreen then takes the intent the tap started and checks it.
 */
package com.zaltafen.pmx_client.views.hotzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Hotzone taps on the pages of the free edition 101, opened from the kiosk. The stand-in's catalogue
 * gets one more widget of each type on page 1, in a 3x3 grid below the article (216x130 page
 * pixels each): image, clipping, classic | url_intern, url_extern, email | deep link, video, audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class HotzoneWidgetsTest {

    /**
     * The position in this array is the widget index i. It fixes the grid cell, ids and extra
     * fields in createWidget and the tap point in tapWidget, so reordering it changes all of them
     * together.
     */
    private static final String[] TYPES = {"image", "image_clipping", "classic", "url_intern", "url_extern", "email",
            "deeplink", "video", "audio"};

    @Rule
    public TemporaryFolder mData = new TemporaryFolder();
    private StubServer mServer;
    private ReaderActivity mReader;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        // The data is copied into the temporary folder so that rewriting editions.json below never
        // alters the shared files under stubs/server.
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(mData.getRoot(), file.getName()).toPath());
        }
        File editionsFile = new File(mData.getRoot(), "editions.json");
        JsonArray editions = JsonParser.parseString(Files.readString(editionsFile.toPath())).getAsJsonArray();
        // The new widgets are appended after the widgets already on the first page of the first
        // edition.
        JsonArray widgets = editions.get(0).getAsJsonObject().getAsJsonArray("pages").get(0).getAsJsonObject()
                .getAsJsonArray("widgets");
        for (int i = 0; i < TYPES.length; i++) {
            widgets.add(createWidget(i));
        }
        // The catalogue is written back before the server starts, so the server serves the edited
        // file from its first request.
        Files.writeString(editionsFile.toPath(), editions.toString());
        mServer = new StubServer(mData.getRoot());
        mServer.start(StubServer.DEFAULT_PORT);
        mBase = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";
    }

    /**
     * Builds widget i in cell (i % 3, i / 3) of a 3x3 grid with 236 px column and 140 px row
     * steps, leaving 20 px and 10 px gaps between cells. For example, i = 4 gives x = 40 + 236 =
     * 276, y = 470 + 140 = 610, widget id 10155 and control id 101514.
     */
    private static JsonObject createWidget(int i) {
        JsonObject area = new JsonObject();
        area.addProperty("x", 40 + 236 * (i % 3));
        area.addProperty("y", 470 + 140 * (i / 3));
        area.addProperty("width", 216);
        area.addProperty("height", 130);
        // Control and widget each take their own deep copy of the area, so the control's id and
        // icon never overwrite the widget's id.
        JsonObject control = area.deepCopy();
        control.addProperty("id", 101510 + i);
        control.addProperty("icon", TYPES[i]);
        JsonObject widget = area.deepCopy();
        widget.addProperty("id", 10151 + i);
        widget.addProperty("type", TYPES[i]);
        // Index 5 is the email widget and gets an address. Every other widget gets {base}terms,
        // which the tests expect to arrive as mBase + "terms".
        widget.addProperty("content", i == 5 ? "desk@city-courier.example" : "{base}terms");
        // Only image, clipping, video and audio get a file. Their names match the type strings.
        if (i == 0 || i == 1 || i == 7 || i == 8) {
            widget.addProperty("file", TYPES[i]);
        }
        if (i == 6) {
            // The deep link points at page_number 2 of edition 102, and the second test expects
            // this as page index 1.
            widget.add("data", JsonParser.parseString("{'shared': {'edition_id': 102, 'page_number': 2}}"));
        }
        JsonArray controls = new JsonArray();
        controls.add(control);
        widget.add("controls", controls);
        return widget;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconsShowWholeAndTapsOpenTheScreensOfArticleImagesWidgetWebAndMail() {
        openReader(KioskHost.startKiosk());
        // Counts icons over the whole page view, so at least ten means one more icon besides the
        // nine added. NATIVE graphics mode gives the text layouts real widths to compare.
        assertTrue(assertIconsShowWhole(getPage().getView(), 0) >= 10);
        tapWidget(-1);
        // Tap -1 hits the article hotzone at page point (384, 260), and the reader asks for
        // article 10111.
        Activity article = openScreen(ArticleActivity.class, 10111);
        assertTrue(((TextView) article.findViewById(R.id.article_text)).getText().toString().startsWith("Tram line approved."));

        tapWidget(0);
        ViewPager gallery = (ViewPager) openScreen(ImageGalleryActivity.class, 10151).findViewById(R.id.image_gallery_pager);
        assertEquals(2, gallery.getAdapter().getCount()); // with the harbour image on page 2

        tapWidget(1);
        ViewGroup clipping = (ViewGroup) openScreen(ImageClippingActivity.class, 10152).findViewById(android.R.id.content);
        KioskHost.runUntil(() -> ((ImageView) clipping.getChildAt(0)).getDrawable() != null);

        tapWidget(2);
        assertEquals(mBase + "terms", getLoadedUrl(openScreen(WidgetActivity.class, 10153)));
        tapWidget(3);
        assertEquals(mBase + "terms", getLoadedUrl(openScreen(WebViewActivity.class, 10154)));

        tapWidget(4);
        // External links and mail are handed to other apps, so only the started intent is checked,
        // not a screen.
        Intent browser = shadowOf(mReader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mBase + "terms", browser.getDataString());

        tapWidget(5);
        Intent mail = shadowOf(mReader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:desk@city-courier.example", mail.getDataString());
    }

    @Test
    public void videoAndAudioPlayOnThePageAndADeepLinkOpensTheOtherEdition() {
        // a minute long, so that the audio still plays while the test goes on
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openReader(KioskHost.startKiosk());
        tapWidget(7);
        ViewGroup media = (ViewGroup) getPage().getView().findViewById(R.id.page_fragment_media);
        ShadowVideoView video = shadowOf((VideoView) media.getChildAt(0));
        // Video widget 10158 plays inside the page's media container instead of opening a screen.
        assertTrue(video.getVideoPath().endsWith("/editions/101/widgets/10158"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        tapWidget(8);
        // Starting the audio removes the video view from the media container.
        assertEquals(0, media.getChildCount());
        // The player is private to PageFragment, so it is read by reflection. A null field means
        // no audio is playing.
        MediaPlayer audio = ReflectionHelpers.getField(getPage(), "mAudioPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio).getState());
        tapWidget(8); // a second tap stops it
        assertNull(ReflectionHelpers.getField(getPage(), "mAudioPlayer"));

        tapWidget(6);
        // The deep link starts a second reader for a result, not a plain activity.
        ShadowActivity.IntentForResult deepLink = shadowOf(mReader).getNextStartedActivityForResult();
        assertEquals(ReaderActivity.class.getName(), deepLink.intent.getComponent().getClassName());
        assertEquals(ReaderActivity.REQUEST_CODE_OPEN_READER, deepLink.requestCode);
        assertEquals(1, deepLink.intent.getIntExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, 0));
        assertTrue(deepLink.intent.getStringExtra(ReaderActivity.INTENT_KEY_COVER).contains("Business Weekly 3/2025"));
    }

    @Test
    public void aMissedTapHighlightsTheHotzonesOnlyWhenTheSettingIsOn() {
        MainActivity kiosk = KioskHost.startKiosk();
        switchHotzoneHighlighting(kiosk); // off: it is on at first
        openReader(kiosk);
        tapWidget(-2);
        assertEquals(View.INVISIBLE, getHotzones().getVisibility()); // never shown

        mReader.onBackPressed();
        switchHotzoneHighlighting(kiosk);
        openReader(kiosk);
        tapWidget(-2);
        // their flash shows them (VISIBLE) and hides them again (GONE)
        assertNotEquals(View.INVISIBLE, getHotzones().getVisibility());
    }

    /**
     * Opens the kiosk's settings dialog and toggles the hotzone highlighting checkbox. Each call
     * flips the setting, so calling it twice restores it. runFor(200) gives the dialog time to
     * appear before getLatestDialog is read.
     */
    private static void switchHotzoneHighlighting(MainActivity kiosk) {
        assertTrue(KioskHost.clickText(kiosk.getWindow().getDecorView(), "Settings"));
        KioskHost.runFor(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_hotzones_highlighted).performClick();
    }

    /** Each widget icon's placeholder lies on one line within the icon; returns how many icons were seen. */
    private static int assertIconsShowWhole(View view, int count) {
        // Walks the view tree depth first and threads the running count through each recursive
        // call. It does not look inside an icon's children.
        if (view instanceof WidgetIcon) {
            WidgetIcon icon = (WidgetIcon) view;
            assertEquals(1, icon.getLayout().getLineCount());
            assertTrue(icon.getLayout().getLineWidth(0) <= icon.getWidth());
            return count + 1;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count = assertIconsShowWhole(((ViewGroup) view).getChildAt(i), count);
        }
        return count;
    }

    private View getHotzones() {
        return getPage().getView().findViewById(R.id.page_fragment_hotzones);
    }

    private Activity openScreen(Class<? extends Activity> screen, long widgetId) {
        // Robolectric records started activities without launching them. The next recorded intent
        // is checked here and then built and set up by hand with that same intent.
        Intent intent = shadowOf(mReader).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(widgetId, intent.getLongExtra(ActivityLauncher.INTENT_KEY_WIDGET_ID, 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String getLoadedUrl(Activity screen) {
        return shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    private void openReader(MainActivity kiosk) {
        // Waits for the edition download to finish so the page image exists before any tap. The
        // started-activity queue is then cleared so that later reads see only intents caused by
        // taps.
        mReader = KioskHost.openReader(kiosk, 101);
        KioskHost.runUntil(() -> !DownloadManager.getInstance().isDownloadRunning(101));
        shadowOf(mReader).clearNextStartedActivities();
    }

    /** A finger taps the middle of the extra widget i (-1: the article, -2: above it, on no hotzone). */
    private void tapWidget(int i) {
        // Page point of the cell middle, offset by half of 216 x 130. For example, i = 4 gives
        // (276 + 108, 610 + 65) = (384, 675). Negative i share x = 384, with y = 260 for the
        // article and y = 30 for the empty strip above it.
        float x = i < 0 ? 384 : 40 + 236 * (i % 3) + 108;
        float y = i == -1 ? 260 : i == -2 ? 30 : 470 + 140 * (i / 3) + 65;
        PageFragment page = getPage();
        // The scale stays 0 until the page image is laid out, so the test waits for it before
        // mapping points.
        KioskHost.runUntil(() -> page.mImageView.getOriginalImageScale() > 0);
        float scale = page.mImageView.getOriginalImageScale();
        // Page pixels are first scaled to image pixels, then mapped through the image matrix into
        // the view coordinates that touch events use.
        float[] point = {x * scale, y * scale};
        page.mImageView.getImageMatrix().mapPoints(point);
        ViewPager pager = (ViewPager) mReader.findViewById(R.id.reader_fragment_view_pager);
        long time = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap. The events go to the pager,
        // which passes them to the page.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Gives the page time to handle the tap and start a screen, media or the hotzone flash.
        KioskHost.runFor(500);
    }

    private PageFragment getPage() {
        ViewPager pager = (ViewPager) mReader.findViewById(R.id.reader_fragment_view_pager);
        try {
            // getCurrentFragment can throw a checked exception, which is rethrown as an
            // AssertionError so that callers need no throws clause.
            return ((ReaderPageViewAdapter) pager.getAdapter()).getCurrentFragment(PageFragment.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
