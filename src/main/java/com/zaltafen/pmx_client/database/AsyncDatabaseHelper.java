/*
 * Wraps DatabaseHelper reads and writes in background tasks. Each public method builds an
 * anonymous AutomaticInvokerTask whose doInBackground makes one DatabaseHelper call, and hands it
 * to execute, which passes it to Utils.executeBackgroundTask. Lookups take a listener that
 * receives the returned value, while the cover and page index writes take none and report nothing
 * back. Arguments used inside the tasks are final so the anonymous classes can capture them for
 * the later doInBackground run. Only getCategoriesAsTreeNodes takes another route, through a
 * CallableTask.
 */
package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.CallableTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs {@link DatabaseHelper} calls off the main thread. The listeners hear back on the main
 * thread; an {@link AutomaticInvokerTaskListener} is not called when the lookup failed (null
 * result), except for Void results.
 */
public class AsyncDatabaseHelper {

    /**
     * No instances; every method is static.
     */
    private AsyncDatabaseHelper() {
    }

    // ====================
    // Profile content
    // ====================

    public static void areTopicsInDatabase(AutomaticInvokerTaskListener<Boolean> listener) {
        // Each lookup has this shape: the listener goes to the task's constructor, and
        // doInBackground returns the DatabaseHelper result for it.
        execute(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() {
                return DatabaseHelper.areTopicsInDatabase();
            }
        });
    }

    public static void areCoversOrTopicsInDatabase(AutomaticInvokerTaskListener<Boolean> listener) {
        execute(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() {
                // Short-circuits: when covers are stored, the topic query is not run.
                return DatabaseHelper.areCoversInDatabase() || DatabaseHelper.areTopicsInDatabase();
            }
        });
    }

    public static void getPromotionElements(AutomaticInvokerTaskListener<List<PromotionElement>> listener) {
        execute(new AutomaticInvokerTask<List<PromotionElement>>(listener) {
            @Override
            protected List<PromotionElement> doInBackground() {
                return DatabaseHelper.getPromotionElements();
            }
        });
    }

    /**
     * One tree per root category (a category without a stored parent), children in weight order.
     */
    public static void getCategoriesAsTreeNodes(BaseTask.TaskListener<List<TreeNode<Category>>> listener) {
        // The tree building runs inside the callable, so both the category query and
        // TreeNode.createTrees happen in the background.
        Callable<List<TreeNode<Category>>> callable = new Callable<List<TreeNode<Category>>>() {
            @Override
            public List<TreeNode<Category>> call() {
                return TreeNode.createTrees(DatabaseHelper.getCategories());
            }
        };
        // The listener is a BaseTask.TaskListener rather than an AutomaticInvokerTaskListener, so
        // this method uses a CallableTask with the callable and calls Utils.executeBackgroundTask
        // directly instead of execute.
        Utils.executeBackgroundTask(new CallableTask<Callable<List<TreeNode<Category>>>, List<TreeNode<Category>>>(listener), callable);
    }

    // ====================
    // CategorySelection
    // ====================

    public static void getCurrentCategorySelection(AutomaticInvokerTaskListener<CategorySelection> listener) {
        execute(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCurrentCategorySelection();
            }
        });
    }

    public static void isFilterSet(AutomaticInvokerTaskListener<Boolean> listener) {
        execute(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() {
                return DatabaseHelper.isFilterSet();
            }
        });
    }

    /**
     * The given selection is passed to DatabaseHelper unchanged, and the listener gets the
     * selection DatabaseHelper returns.
     */
    public static void overtakeFilterParamsFromCurrentCategorySelection(final CategorySelection categorySelection,
                                                                        AutomaticInvokerTaskListener<CategorySelection> listener) {
        execute(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(categorySelection);
            }
        });
    }

    // ====================
    // Cover
    // ====================

    /**
     * The covers shown in a filter mode: the downloaded covers in {@link FilterMode#DOWNLOADED},
     * in every other mode the covers of the selection. Without a selection all covers count.
     */
    public static void getCovers(final FilterMode filterMode, final CategorySelection categorySelection,
                                 AutomaticInvokerTaskListener<List<Cover>> listener) {
        execute(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() {
                // FilterMode.DOWNLOADED picks the downloaded query; any other mode, including
                // null, picks the plain one because == does not dereference. For example,
                // DOWNLOADED with a null selection yields DatabaseHelper.getDownloadedCovers().
                return filterMode == FilterMode.DOWNLOADED
                        ? queryDownloadedCovers(categorySelection)
                        : queryCovers(categorySelection);
            }
        });
    }

    /**
     * The downloaded covers among those {@link #getCovers} gives for the same mode and selection.
     * Every mode shows covers of the selection, so these are the downloaded covers of the
     * selection.
     */
    public static void getDownloadedCovers(FilterMode filterMode, final CategorySelection categorySelection,
                                           AutomaticInvokerTaskListener<List<Cover>> listener) {
        execute(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() {
                // Goes straight to the downloaded query, as getCovers does in DOWNLOADED mode, so
                // both give the same list for the same selection.
                return queryDownloadedCovers(categorySelection);
            }
        });
    }

    private static List<Cover> queryCovers(CategorySelection categorySelection) {
        // A null selection means no filter and returns every stored cover.
        return categorySelection == null
                ? DatabaseHelper.getCovers()
                : DatabaseHelper.getCoversOfCategorySelection(categorySelection);
    }

    private static List<Cover> queryDownloadedCovers(CategorySelection categorySelection) {
        return categorySelection == null
                ? DatabaseHelper.getDownloadedCovers()
                : DatabaseHelper.getDownloadedCoversOfCategorySelection(categorySelection);
    }

    public static void createOrUpdateCover(final Cover cover) {
        // No listener is given, so the write runs in the background and the caller gets no notice
        // when it is done.
        execute(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() {
                DatabaseHelper.createOrUpdateCover(cover);
                return null;
            }
        });
    }

    /**
     * Also without a listener; the update runs on the cover object passed in.
     */
    public static void updateCoverNotNew(final Cover cover) {
        execute(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() {
                DatabaseHelper.updateCoverNotNew(cover);
                return null;
            }
        });
    }

    public static void updateCoverLastOpened(final Cover cover) {
        execute(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() {
                DatabaseHelper.updateCoverLastOpened(cover);
                return null;
            }
        });
    }

    // ====================
    // Edition
    // ====================

    /**
     * The listener is not called when the edition is not stored.
     */
    public static void getEdition(final long editionId, AutomaticInvokerTaskListener<Edition> listener) {
        execute(new AutomaticInvokerTask<Edition>(listener) {
            @Override
            protected Edition doInBackground() throws Exception {
                return DatabaseHelper.getEdition(editionId);
            }
        });
    }

    /**
     * No listener; the page index is written in the background without any notice back.
     */
    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        execute(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() {
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                return null;
            }
        });
    }

    public static void getFirstPageUrlOfEdition(final long editionId, AutomaticInvokerTaskListener<String> listener) {
        execute(new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                return DatabaseHelper.getFirstPageUrlOfEdition(editionId);
            }
        });
    }

    // ====================
    // Bookmark
    // ====================

    public static void isPageBookmarked(final Page page, AutomaticInvokerTaskListener<Boolean> listener) {
        execute(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() {
                return DatabaseHelper.isPageBookmarked(page);
            }
        });
    }

    /**
     * The listener receives the Bookmark that DatabaseHelper.createBookmark returns for the page.
     */
    public static void createBookmark(final Page page, AutomaticInvokerTaskListener<Bookmark> listener) {
        execute(new AutomaticInvokerTask<Bookmark>(listener) {
            @Override
            protected Bookmark doInBackground() throws Exception {
                return DatabaseHelper.createBookmark(page);
            }
        });
    }

    /**
     * doInBackground returns null once the delete has run, so the result the listener sees carries
     * no data.
     */
    public static void deleteBookmark(final Page page, AutomaticInvokerTaskListener<Void> listener) {
        execute(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteBookmark(page);
                return null;
            }
        });
    }

    public static void deleteAllBookmarks(AutomaticInvokerTaskListener<Void> listener) {
        execute(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteAllBookmarks();
                return null;
            }
        });
    }

    /**
     * Routes every AutomaticInvokerTask of this class to Utils.executeBackgroundTask, so how they
     * are run is decided in one place.
     */
    private static <Result> void execute(AutomaticInvokerTask<Result> task) {
        Utils.executeBackgroundTask(task);
    }
}
