/*
 * Checks the kiosk's main screen as a launch would start it, against the stub server that setUp
 * starts and tearDown stops. The tests cover the first start (account, profile, help screen,
 * topics), paging through all covers, choosing a category and going back, the promotions header,
 * and the header that slides out on scroll. They also check how a later start restores the chosen
 * mode and what happens while the server is down. Tests that need the first-start path build
 * MainActivity with Robolectric directly, while the others take a ready kiosk from KioskHost. A
 * relaunch is played by calling KioskHost.startNewProcess before a second build.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kiosk as the launcher starts it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class MainActivityTest {

    /**
     * JUnit builds it fresh for each test. Tests that need the server down stop it first and may
     * start it again.
     */
    private final StubServer mServer = new StubServer();

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void firstStartCreatesAccountFetchesProfileAndShowsTopicsThenCovers() {
        // Built directly rather than through KioskHost, so the first-start path, including the
        // help screen, can be observed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KioskHost.runFor(500);
        // On first start the kiosk opens the help screen for a result, and it must be closed
        // before the topics can be checked.
        assertEquals(HelpKioskActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        KioskHost.closeHelpIfShown(activity);
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.topics_grid) > 0);

        // A non-empty auth token shows the account was created, and 5 stored categories show the
        // profile arrived.
        assertFalse(PreferencesHelper.getAuthToken().isEmpty());
        assertEquals(5, DatabaseHelper.getCategoriesCount());
        assertEquals(2, KioskHost.getItemCount(activity, R.id.topics_grid));
        View promotions = activity.findViewById(R.id.topics_promotion_view_pager);
        KioskHost.runUntil(promotions::isShown);
        View toolbar = activity.findViewById(R.id.kiosk_toolbar_container);
        // The promotions pager's top equals the toolbar's top plus its height, so there is no gap
        // between them.
        assertEquals(getTopOnScreen(toolbar) + toolbar.getHeight(), getTopOnScreen(promotions)); // right below it

        activity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) > 0);
        GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        // A cover counts as shown once its downloaded image is set as a bitmap, so the test waits
        // for a BitmapDrawable in the first cell.
        KioskHost.runUntil(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)
                .findViewById(R.id.covers_grid_item_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(KioskHost.getVisibleTexts(grid).contains("City Courier 4/2025"));
    }

    @Test
    public void allEditionsShowsNewestCoversAndAppendsTheNextPage() {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.left_menu_all_editions).performClick();
        // The stand-in serves 6 covers a page; with the grid's end in reach the second page follows.
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 8);

        // Newest first: the first six titles make up the first page, and the last two are the
        // appended second page.
        assertEquals(Arrays.asList("City Courier 4/2025", "Business Weekly 3/2025", "City Courier 2/2025",
                "Travel Journal January 2025", "Business Weekly 1/2025", "News Digest 2024",
                "Travel Journal Winter 2024", "Travel Journal Autumn 2024"), getCoverTitles(activity));
        // The title row names the current mode.
        assertEquals(Arrays.asList("All editions"), getFilterTitles(activity));
    }

    @Test
    public void categoryChosenInLeftMenuShowsItsCoversAndTitleAndBackReturns() {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 8);
        activity.findViewById(R.id.left_menu_category_selection_button).performClick();
        KioskHost.runFor(500);
        // The list view is the first child of the category menu container.
        ListView categories = (ListView) ((ViewGroup) activity.findViewById(R.id.left_menu_category_menu_list_view))
                .getChildAt(0);
        // Item 1 in the tree list is "Politics", the category the clicks below select.
        assertEquals("Politics", ((TreeNode<?>) categories.getAdapter().getItem(1)).mData.getTitle());
        // A null view is enough, because the item click is dispatched by position and id.
        categories.performItemClick(null, 1, categories.getAdapter().getItemId(1));
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 3);

        assertEquals(Arrays.asList("City Courier 4/2025", "City Courier 2/2025", "News Digest 2024"),
                getCoverTitles(activity));
        assertEquals(Arrays.asList("Politics"), getFilterTitles(activity));
        // The chosen button carries the check mark character, and the category list is recorded as
        // open.
        assertEquals("\u2713", getCheckMark(activity, R.id.left_menu_category_selection_button));
        assertTrue(PreferencesHelper.isCategoryListViewOpen());

        // Back leaves the category for all editions: 8 covers again, the check mark moves back,
        // and the category list is recorded as closed.
        activity.onBackPressed();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 8);
        assertEquals(Arrays.asList("All editions"), getFilterTitles(activity));
        assertEquals("\u2713", getCheckMark(activity, R.id.left_menu_all_editions));
        assertEquals("", getCheckMark(activity, R.id.left_menu_category_selection_button));
        assertFalse(PreferencesHelper.isCategoryListViewOpen());
    }

    @Test
    public void promotionsHeaderLiesOverTheCovers() {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) > 0);
        KioskHost.runFor(500);

        View header = activity.findViewById(R.id.covers_fragment_promotion_header);
        // With covers loaded, the promotions header is visible and offers 2 pages.
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.covers_fragment_promotion_view_pager))
                .getAdapter().getCount());
        GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        // The first cell starts at or below the header's bottom, so no cover is hidden behind the
        // header at first.
        assertTrue(grid.getChildAt(0).getTop() >= header.getHeight());
        // The filter title row is shifted down by exactly the header's height.
        assertEquals(header.getHeight(), (int) activity.findViewById(R.id.kiosk_filter_title_container)
                .getTranslationY());
    }

    @Test
    public void kioskHeaderSlidesOutWhenCoversAreScrolledAndBackAtTheirTop() {
        MainActivity activity = KioskHost.startKiosk();
        activity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 8);
        KioskHost.runFor(500);
        View container = activity.findViewById(R.id.activity_main_container);
        // Sizes are read after a 500 ms wait, so layout has settled first.
        int height = container.getHeight();
        int headerHeight = activity.findViewById(R.id.kiosk_header_container).getHeight();
        View grid = activity.findViewById(R.id.covers_grid);

        // Dragging the finger up from 500 to 200 scrolls the covers down. The container then moves
        // up by the header's height and grows by the same amount, so its bottom edge stays in
        // place.
        drag(grid, 500, 200);
        KioskHost.runFor(700);
        assertEquals(-headerHeight, (int) container.getTranslationY());
        assertEquals(height + headerHeight, container.getHeight());

        // Dragging down from 200 to 700 brings the covers back to their top, and the container's
        // offset and height return to their earlier values.
        drag(grid, 200, 700);
        KioskHost.runFor(700);
        assertEquals(0, (int) container.getTranslationY());
        assertEquals(height, container.getHeight());
    }

    @Test
    public void laterStartShowsLastChosenModeWithoutHelp() {
        MainActivity first = KioskHost.startKiosk();
        first.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(first, R.id.covers_grid) == 8);

        // Plays a relaunch. The chosen mode must come back from what the first run stored.
        KioskHost.startNewProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 8);
        // No help screen is started this time, and All editions is shown again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("All editions"), getFilterTitles(activity));
    }

    /** Back on the first start, before the kiosk is set up (no profile came yet), leaves the kiosk. */
    @Test
    public void backBeforeTheKioskIsSetUpLeavesIt() {
        // With the server stopped no profile can arrive, so the kiosk is still not set up when
        // back is pressed.
        mServer.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The category's check mark stays where its button shows, also when no topics are stored. */
    @Test
    public void laterStartWithoutTopicsKeepsTheChosenCategoryChecked() {
        MainActivity first = KioskHost.startKiosk();
        first.findViewById(R.id.left_menu_category_selection_button).performClick();
        KioskHost.runFor(500);
        ListView categories = (ListView) ((ViewGroup) first.findViewById(R.id.left_menu_category_menu_list_view))
                .getChildAt(0);
        categories.performItemClick(null, 1, categories.getAdapter().getItemId(1));
        KioskHost.runUntil(() -> KioskHost.getItemCount(first, R.id.covers_grid) == 3);
        // Deletes every topic from the database, so the next start has none stored.
        DatabaseAdapter.getInstance().getTopicsDao().delete(DatabaseAdapter.getInstance().getTopicsDao().queryForAll());

        KioskHost.startNewProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.covers_grid) == 3);
        KioskHost.runFor(1000);
        // The check mark still follows the chosen category, not the all editions button.
        assertEquals("\u2713", getCheckMark(activity, R.id.left_menu_category_selection_button));
        assertEquals("", getCheckMark(activity, R.id.left_menu_all_editions));
    }

    @Test
    public void notInitialisedDialogRetriesOnceServerIsBack() throws Exception {
        // With the server down from the start, setup cannot finish, and the kiosk shows a
        // not-ready dialog with Retry.
        mServer.stop();
        KioskHost.startNewProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KioskHost.runFor(500);
        KioskHost.closeHelpIfShown(activity);
        KioskHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && KioskHost.getVisibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Retry"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(KioskHost.getVisibleTexts(dialog.getWindow().getDecorView()).contains("Kiosk not ready"));

        // The same port is reused so that the app's retry reaches the restarted server.
        mServer.start(StubServer.DEFAULT_PORT);
        KioskHost.clickInLatestDialog("Retry");
        KioskHost.runUntil(() -> KioskHost.getItemCount(activity, R.id.topics_grid) > 0);
        // The retry succeeds: topics show, the dialog closes and an account exists.
        assertFalse(dialog.isShowing());
        assertFalse(PreferencesHelper.getAuthToken().isEmpty());
    }

    /** A finger drawn slowly over the view from one height to another. */
    private static void drag(View view, int fromY, int toY) {
        // All events share downTime, making them one gesture, and their event times then step by
        // 100 ms.
        long downTime = SystemClock.uptimeMillis();
        // The finger is kept at the view's horizontal centre.
        int x = view.getWidth() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            // Each of the ten moves covers an equal share of the distance. From 500 to 200, step 5
            // lands at 500 + (-300)*5/10 = 350, with the product taken before the integer
            // division.
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 100, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        // The finger lifts at toY at 1100 ms, 100 ms after the last move at 1000 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 1100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private static int getTopOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Index 1 holds the y coordinate in screen pixels.
        return location[1];
    }

    private static String getCheckMark(MainActivity activity, int buttonId) {
        // The check mark sits in the button's right icon text, and an empty text means the button
        // is not checked.
        return ((TextView) activity.findViewById(buttonId).findViewById(R.id.icon_button_right_icon)).getText()
                .toString();
    }

    private static List<String> getCoverTitles(MainActivity activity) {
        // Titles come from the adapter, so items that are not laid out are counted too.
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.covers_grid)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Cover) adapter.getItem(i)).mTitle);
        }
        return titles;
    }

    private static List<String> getFilterTitles(MainActivity activity) {
        return KioskHost.getVisibleTexts(activity.findViewById(R.id.activity_main_filter_title_texts_in_row_layout));
    }
}
