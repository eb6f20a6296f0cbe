package com.zaltafen.pmx_client.utils.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.io.ZipHelper;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file. It writes to a temporary "_dip" file first and renames it only when
 * the download completes.
 */
public class DownloadHelper {

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();

    private volatile boolean mIsCancelled;

    public DownloadHelper() {

    }

    /**
     * Downloads the content from downloadUrl and writes it to filePath.
     * Can be cancelled by calling the {@link #cancel()} method by any thread accessing the same
     * DownloadHelper object.
     *
     * @param downloadUrl The URL to download the content from.
     * @param filePath    The file path to where the content downloaded from downloadUrl should be written.
     * @throws Exception If the connection or the download fails or if the download has been cancelled.
     */
    public void downloadAndWriteFileOnDisk(String downloadUrl, String filePath) throws Exception {
        HttpURLConnection urlConnection = getConnectedHttpURLConnection(downloadUrl);

        downloadAndWriteFileOnDisk(filePath, urlConnection);
    }

    private HttpURLConnection getConnectedHttpURLConnection(String downloadUrl) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 100000 ms is 100 seconds, for the connect and for each read.
        int timeoutInMillis = 100000;
        urlConnection.setConnectTimeout(timeoutInMillis);
        urlConnection.setReadTimeout(timeoutInMillis);
        urlConnection.connect();
        return urlConnection;
    }

    private void downloadAndWriteFileOnDisk(String filePath, HttpURLConnection urlConnection) throws Exception {
        // filePath must contain File.separator, or lastIndexOf returns -1 and substring throws.
        String directoryPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
        FileHelper.createDirectory(directoryPath);

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = urlConnection.getInputStream();
            // If the directory could not be created, nothing is written and the download fails.
            if (FileHelper.isExisting(directoryPath)) {
                outputStream = new FileOutputStream(filePath + SUFFIX_DOWNLOAD_IN_PROGESS);
                downloadAndWriteFileOnDisk(inputStream, outputStream);
                removeDipSuffixFromFileName(filePath);
            } else {
                throw new IOException("Directory could not be created: " + directoryPath);
            }
        } catch (CancellationException e) {
            Log.w(LOG_TAG, ":: downloadAndWriteFileOnDisk ::" + e.getMessage());
            // The partial "_dip" file that was being written is deleted.
            FileHelper.deleteFile(filePath + SUFFIX_DOWNLOAD_IN_PROGESS);
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadAndWriteFileOnDisk ::", e);
            throw e;
        } finally {
            IOUtils.closeInputStream(inputStream);
            IOUtils.closeOutputStream(outputStream);
            urlConnection.disconnect();
        }
    }

    private void removeDipSuffixFromFileName(String filePath) {
        String fileName = filePath.substring(
                filePath.lastIndexOf(File.separator) + 1, filePath.length());
        FileHelper.renameFile(filePath + SUFFIX_DOWNLOAD_IN_PROGESS, fileName);
        // For example "a/b.zip" would unpack into "a/b". Names without ".zip" keep the same path.
        ZipHelper.unzipIfPossible(filePath, filePath.replace(".zip", ""));
    }

    private void downloadAndWriteFileOnDisk(InputStream inputStream, OutputStream outputStream)
            throws IOException, CancellationException {

        byte[] buffer = new byte[1024];
        int len = 0;

        // read returning 0 also ends the loop, just as end of stream does.
        while ((len = inputStream.read(buffer)) > 0) {
            // The flag is checked only between chunks of up to 1024 bytes, so a blocked read
            // delays cancellation.
            if (mIsCancelled) {
                throw new CancellationException();
            }
            writeFileOnDisk(outputStream, buffer, len);
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    protected void writeFileOnDisk(OutputStream outputStream, byte[] buffer, int len)
            throws IOException {

        outputStream.write(buffer, 0, len);
    }

    /**
     * Cancels an ongoing download.
     */
    public void cancel() {
        // The flag is never reset, so this instance stays cancelled for any later download.
        mIsCancelled = true;
    }
}
