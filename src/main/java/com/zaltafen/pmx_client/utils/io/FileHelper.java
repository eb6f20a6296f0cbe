package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Files of the downloaded editions, all in the app's private files folder:
 * <pre>
 * editions/
 *   thumbnails/                 cover images and bookmark images
 *   &lt;editionId&gt;/
 *     pages/&lt;pageId&gt;            page files, encrypted as served
 *     thumbnails/&lt;pageId&gt;       plain page thumbnails
 *     widgets/&lt;widgetId&gt;[.zip]  widget files; a zip is unpacked into widgets/&lt;widgetId&gt;/
 * </pre>
 * A file being downloaded has the suffix "_dip" until it is complete.
 */
public class FileHelper {

    private static final String LOG_TAG = FileHelper.class.getSimpleName();

    private static final String EDITIONS_FOLDER = "editions";
    private static final String PAGES_FOLDER = "pages";
    private static final String BOOKMARK_IMAGE_PREFIX = "bookmark_";
    private static final String ZIP_EXTENSION = ".zip";

    private static final int PAGE_THUMBNAIL_WIDTH = 100;
    private static final int BOOKMARK_IMAGE_WIDTH = 300;
    private static final int JPEG_QUALITY = 90;

    public static String getEditionsFolderPath() {
        return PMXApplication.getInstance().getFilesDir() + File.separator + EDITIONS_FOLDER;
    }

    public static String getPathToEdition(long editionId) {
        return getEditionsFolderPath() + File.separator + editionId;
    }

    public static String getPagesFolderPath(long editionId) {
        return getPathToEdition(editionId) + File.separator + PAGES_FOLDER;
    }

    private static String getWidgetsFolderPath(long editionId) {
        return getPathToEdition(editionId) + File.separator + Widget.WIDGETS_FOLDER;
    }

    /**
     * Bookmark images stay in the shared thumbnails folder, so deleting an edition keeps them.
     */
    public static String getPathToBookmarkImage(Bookmark bookmark)
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // One image per edition and page, so bookmarking the same page twice writes the same file.
        return getEditionsFolderPath() + File.separator + Cover.THUMBNAILS_FOLDER + File.separator
                + BOOKMARK_IMAGE_PREFIX + bookmark.getEditionId() + "_" + bookmark.getPageId();
    }

    /**
     * @return the names (not paths) of the entries of the folder, or null if it does not exist
     */
    public static String[] getAllFiles(String directoryPath) {
        return new File(directoryPath).list();
    }

    public static boolean isExisting(String path) {
        return new File(path).exists();
    }

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    public static void createDirectory(String directoryPath) {
        new File(directoryPath).mkdirs();
    }

    /**
     * Renames the file inside its own folder; newFileName is a name, not a path.
     */
    public static void renameFile(String filePath, String newFileName) {
        File file = new File(filePath);
        // A failed rename is only logged; the caller still sees the old path.
        if (!file.renameTo(new File(file.getParentFile(), newFileName))) {
            Log.e(LOG_TAG, ":: renameFile :: could not rename " + filePath + " to " + newFileName);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // Null for a plain file or a missing path, so both fall through to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a folder is deleted only when it is empty. A failed delete is
        // not reported.
        file.delete();
    }

    /**
     * The ids of the editions that have a folder, complete or not.
     */
    public static List<Long> getDownloadedEditionIds() {
        List<Long> editionIds = new ArrayList<>();
        String[] names = getAllFiles(getEditionsFolderPath());
        if (names != null) {
            for (String name : names) {
                // Names that are not whole numbers are skipped, so the thumbnails folder never
                // counts as an edition.
                addIdIfNumber(editionIds, name);
            }
        }
        return editionIds;
    }

    private static void addIdIfNumber(Collection<Long> ids, String name) {
        try {
            ids.add(Long.valueOf(name));
        } catch (NumberFormatException e) {
            // not an id, e.g. the thumbnails folder or an unfinished "_dip" file
        }
    }

    /**
     * The ids of the complete page files (for PageDownloadCallable) or widget files (for
     * WidgetDownloadCallable) of the edition. Unfinished "_dip" files are left out, and a widget
     * whose zip was unpacked counts once.
     */
    public static List<Long> getIdsOfFilesOnDiskOfEdition(long editionId,
            Class<? extends DownloadCallable> type) {
        // Any type that is not a page callable is treated as a widget type.
        boolean isPageType = PageDownloadCallable.class.isAssignableFrom(type);
        String folderPath = isPageType ? getPagesFolderPath(editionId) : getWidgetsFolderPath(editionId);
        // A set, because a widget can exist both as "12.zip" and as the unpacked folder "12",
        // which must count once. Insertion order keeps the folder's listing order.
        Set<Long> ids = new LinkedHashSet<>();
        String[] names = getAllFiles(folderPath);
        if (names != null) {
            for (String name : names) {
                // Only widget names lose ".zip"; a page named "12.zip" would not parse and is
                // skipped.
                addIdIfNumber(ids, isPageType ? name : removeZipExtension(name));
            }
        }
        return new ArrayList<>(ids);
    }

    private static String removeZipExtension(String name) {
        return name.endsWith(ZIP_EXTENSION)
                ? name.substring(0, name.length() - ZIP_EXTENSION.length()) : name;
    }

    /**
     * Counts the complete page and widget files of the edition in the background.
     */
    public static void getAmountOfFilesOnDiskOfEditionAsync(final long editionId,
            AutomaticInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() {
                return getIdsOfFilesOnDiskOfEdition(editionId, PageDownloadCallable.class).size()
                        + getIdsOfFilesOnDiskOfEdition(editionId, WidgetDownloadCallable.class).size();
            }
        });
    }

    /**
     * Cancels running edition downloads and deletes the folders of all editions on disk. Cover and
     * bookmark images are kept.
     */
    public static void deleteAndCancelAllDownloadedEditionsAsync(
            AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() {
                // Also covers editions that are downloading but have no folder yet, and lists each
                // id once.
                Set<Long> editionIds = new LinkedHashSet<>(getDownloadedEditionIds());
                editionIds.addAll(DownloadManager.getInstance().getDownloadingEditionIds());
                for (long editionId : editionIds) {
                    // The download is cancelled before its folder is deleted.
                    DownloadManager.getInstance().cancelEditionDownload(editionId);
                    deleteFile(getPathToEdition(editionId));
                }
                return null;
            }
        });
    }

    /**
     * Makes the page's thumbnail from its downloaded (encrypted) page file in the background. The
     * listener is told only when the thumbnail was saved.
     */
    public static void createAndSavePageThumbnailAsnyc(final Page page,
            final OnBitmapSavedListener listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(createBitmapSavedListener(listener)) {
            @Override
            protected Boolean doInBackground() throws Exception {
                // Any exception here ends the task before true is returned.
                createAndSaveThumbnail(page.getFilePath(), page.getThumbnailPath(), PAGE_THUMBNAIL_WIDTH);
                return true;
            }
        });
    }

    private static AutomaticInvokerTaskListener<Boolean> createBitmapSavedListener(
            final OnBitmapSavedListener listener) {
        return new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean isSaved) {
                listener.onBitmapSaved();
            }
        };
    }

    /**
     * Makes the bookmark's image from its page file in the background; a failure is logged.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(final Bookmark bookmark) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The page is looked up by the bookmark's page id, so the image comes from that
                // page's file.
                Page page = DatabaseHelper.getPage(bookmark.getPageId());
                createAndSaveThumbnail(page.getFilePath(), getPathToBookmarkImage(bookmark),
                        BOOKMARK_IMAGE_WIDTH);
                return null;
            }
        });
    }

    /**
     * Decodes the encrypted page file, scales it to the given width and saves it as plain JPEG.
     */
    private static void createAndSaveThumbnail(String pageFilePath, String targetPath, int width)
            throws IOException {
        Bitmap page = decodePageForWidth(pageFilePath, width);
        if (page == null) {
            throw new IOException("Could not decode " + pageFilePath);
        }
        // Keeps the aspect ratio; at least 1 pixel for very wide pages. Example: a 400x600 decode
        // at width 100 gives 600*100/400 = 150.
        int height = Math.max(1, page.getHeight() * width / page.getWidth());
        Bitmap thumbnail = Bitmap.createScaledBitmap(page, width, height, true);
        // Saved before recycling, since compress still reads the pixels. On a save error neither
        // bitmap is recycled.
        saveBitmap(thumbnail, targetPath);
        page.recycle();
        thumbnail.recycle();
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps the image at least width wide.
     */
    private static Bitmap decodePageForWidth(String pageFilePath, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the size into outWidth and returns no bitmap.
        options.inJustDecodeBounds = true;
        decodePage(pageFilePath, options);
        options.inSampleSize = 1;
        // Example: a 1600 wide page for width 300 ends at inSampleSize 4 (decoded 400 wide),
        // because 1600/8 = 200 is below 300. Pages narrower than twice the width stay at 1. If the
        // size could not be read, outWidth is not positive and the loop does not run.
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Each pass opens a new stream, because the decryption stream can only read forward from
        // byte 0.
        return decodePage(pageFilePath, options);
    }

    private static Bitmap decodePage(String pageFilePath, BitmapFactory.Options options)
            throws FileNotFoundException {
        // The page file is stored encrypted, so it is decrypted while it is read; a wrong key
        // would give a null bitmap.
        InputStream inputStream = new DecryptionInputStream(new FileInputStream(pageFilePath));
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
    }

    private static void saveBitmap(Bitmap bitmap, String targetPath) throws IOException {
        // The target folder may not exist yet, e.g. the thumbnails folder of a new edition.
        createDirectory(new File(targetPath).getParent());
        OutputStream outputStream = new FileOutputStream(targetPath);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
    }

}
