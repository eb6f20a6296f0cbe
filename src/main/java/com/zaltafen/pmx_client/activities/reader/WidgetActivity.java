package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;
import android.webkit.WebView;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;

/**
 * An HTML widget (gallery, classic, maps): the downloaded package's index.html, or the downloaded
 * file itself. Until it is downloaded, the widget's content URL is shown.
 */
public class WidgetActivity extends WebViewActivity {

	private static final String LOG_TAG = WidgetActivity.class.getSimpleName();
	private static final String FILE_SCHEME = "file://";
	private static final String INDEX_FILE = "index.html";

	@Override
	protected WebView createWebView() {
		WebView webView = super.createWebView();
		webView.getSettings().setAllowFileAccess(true);
		return webView;
	}

	@Override
	protected String getUrl(Widget widget) {
		try {
			String path = widget.getLocalFilePath();
			if (FileHelper.isDirectory(path)) {
				return FILE_SCHEME + path + File.separator + INDEX_FILE;
			}
			if (FileHelper.isFile(path)) {
				return FILE_SCHEME + path;
			}
		} catch (EditionNotFoundException e) {
			// Without the edition, this falls through to the content URL, the same as a widget not
			// yet downloaded.
			Log.w(LOG_TAG, ":: getUrl ::" + e.getMessage());
		}
		// Nothing on disk yet: the widget's content URL.
		return widget.mContent;
	}
}
