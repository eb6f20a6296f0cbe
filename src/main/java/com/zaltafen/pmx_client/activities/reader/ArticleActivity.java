package com.zaltafen.pmx_client.activities.reader;

import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.ActivityLauncher;

/**
 * The text of an article: the text the intent brings, or else the content of its text widget.
 */
public class ArticleActivity extends BaseWidgetActivity {

	@Override
	protected void handleShowWidget() {
		String articleText = getIntent().getStringExtra(ActivityLauncher.INTENT_KEY_ARTICLE_TEXT);
		// Without a text extra the widget is loaded by id. On failure that path closes the screen;
		// this one never does.
		if (articleText == null) {
			super.handleShowWidget();
		} else {
			showArticle(articleText);
		}
	}

	@Override
	protected void showWidget(Widget widget) {
		// Null content shows an empty text.
		showArticle(widget.mContent);
	}

	private void showArticle(String articleText) {
		setContentView(R.layout.launcher_article_activity);
		((TextView) findViewById(R.id.article_text)).setText(articleText);
	}
}
