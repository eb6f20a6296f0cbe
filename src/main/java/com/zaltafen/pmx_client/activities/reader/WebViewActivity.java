package com.zaltafen.pmx_client.activities.reader;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * The web page a link widget names, in the app; links are followed in the same view.
 */
public class WebViewActivity extends BaseWidgetActivity {

	@Override
	protected void showWidget(Widget widget) {
		WebView webView = createWebView();
		webView.loadUrl(getUrl(widget));
		setContentView(webView);
	}

	protected WebView createWebView() {
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps clicked links in this view instead of passing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}

	/**
	 * Subclasses override this to point at a local file instead.
	 */
	protected String getUrl(Widget widget) {
		return widget.mContent;
	}
}
