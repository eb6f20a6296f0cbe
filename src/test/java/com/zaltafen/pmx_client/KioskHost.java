package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the kiosk, as Android would do it: starts MainActivity, opens the activities it
 * starts and hands their results back, and runs the main looper while the app's background work
 * and requests to the server stand-in go on.
 */
public final class KioskHost {

    /**
     * Wall-clock time for each runUntil, not looper time.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    private KioskHost() {
    }

    /**
     * Starts the kiosk as the launcher does; on the first start the help screen is shown and
     * closed by the user; returns once the kiosk shows its topics or covers.
     */
    public static MainActivity startKiosk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the kiosk time to start the help screen before its start is looked for.
        runFor(500);
        closeHelpIfShown(activity);
        // Either grid may be the one shown, so their counts are added.
        runUntil(() -> getItemCount(activity, R.id.topics_grid) + getItemCount(activity, R.id.covers_grid) > 0);
        runFor(1000);
        return activity;
    }

    /**
     * Each test is a new start of the app's process (TestPMXApplication); Robolectric keeps static fields between tests,
     * so what the process would have lost is dropped here: ETags, the filter mode history, the
     * saved instance state, the server URLs and the bus's subscribers.
     */
    public static void startNewProcess() {
        // Each field is found by its name, so a rename must be matched here.
        ETagCache.removeAllETags();
        ReflectionHelpers.setStaticField(MainActivity.class, "mFilterModeStack", null);
        ReflectionHelpers.setStaticField(InstanceStateHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ServerUrlHolder.class, "sApiUrls", null);
        ((Map<?, ?>) ReflectionHelpers.getField(EventBusProvider.getInstance(), "handlersByType")).clear();
    }

    /**
     * Taps the edition's cover under "All editions" and builds the ReaderActivity the kiosk starts
     * for it (the host's part); returns once the reader's pager holds the edition.
     */
    public static ReaderActivity openReader(MainActivity kiosk, long editionId) {
        kiosk.findViewById(R.id.left_menu_all_editions).performClick();
        // the covers come six to a page; an older edition's cover shows once the grid has its page
        runUntil(() -> getCoverPosition(kiosk, editionId) >= 0);
        GridView grid = (GridView) kiosk.findViewById(R.id.covers_grid);
        int position = getCoverPosition(kiosk, editionId);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        // A one-element array, so the lambda can hand back the intent it takes.
        Intent[] intent = new Intent[1];
        runUntil(() -> (intent[0] = takeStartedActivity(kiosk, ReaderActivity.class)) != null);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent[0]).setup().get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return reader;
    }

    /** The position of the edition's cover in the covers grid, or -1 while the grid doesn't hold it. */
    public static int getCoverPosition(Activity kiosk, long editionId) {
        int count = getItemCount(kiosk, R.id.covers_grid);
        GridView grid = (GridView) kiosk.findViewById(R.id.covers_grid);
        for (int position = 0; position < count; position++) {
            if (((Cover) grid.getAdapter().getItem(position)).mEditionId == editionId) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The next started activity of that class, or null; Robolectric records the starts of all
     * activities in one list, so those of other classes before it are passed over.
     */
    public static Intent takeStartedActivity(Activity activity, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult started;
        // Starts of other classes are consumed here and cannot be taken later.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !started.intent.getComponent().getClassName().equals(cls.getName()));
        return started == null ? null : started.intent;
    }

    public static void closeHelpIfShown(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The first recorded start is consumed even when it is not the help screen.
        if (started == null || !started.intent.getComponent().getClassName().endsWith("HelpKioskActivity")) {
            return;
        }
        Activity help = Robolectric.buildActivity(HelpKioskActivity.class, started.intent).setup().get();
        // Back sets the help screen's result, which is handed to the kiosk as Android would.
        help.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(help).getResultCode(),
                shadowOf(help).getResultIntent());
        runFor(200);
    }

    /** Presses the view showing the text (a button) in the dialog shown last. */
    public static void clickInLatestDialog(String text) {
        if (!clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) {
            throw new AssertionError("no " + text + " in the dialog");
        }
        runFor(100);
    }

    /** Presses the first view in the tree that shows the text; false if there is none. */
    public static boolean clickText(View view, String text) {
        // Matches the exact text, not a part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static int getItemCount(Activity activity, int gridId) {
        AbsListView grid = (AbsListView) activity.findViewById(gridId);
        // Gives 0 for a missing grid or one without an adapter, so the sum in startKiosk works
        // whichever grid is shown.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /** Runs the main looper (with its clock) and lets background threads work, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            step();
        }
    }

    /**
     * Runs at least one step, even for 0 ms.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        // The looper clock moves 50 ms per step while real time moves at least 20 ms. runFor(1000)
        // therefore makes at most about 50 steps, up to 2.5 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a person sees: shown text views that lie, at least in part, on the screen. */
    public static List<String> getVisibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectVisibleTexts(view, texts);
        return texts;
    }

    private static void collectVisibleTexts(View view, List<String> texts) {
        // A view that is hidden or lies wholly off the screen is skipped together with its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Text that is only whitespace is left out; the rest is trimmed.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static void saveScreen(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
