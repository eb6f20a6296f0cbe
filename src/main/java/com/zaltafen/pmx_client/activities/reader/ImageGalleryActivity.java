/*
 * Shows all image widgets of one edition that are on disk in a swipeable pager, opening at the
 * widget the screen was launched for. showWidget finds the edition through the widget's page and
 * collects the image paths in the order the database returns them. The inner adapter then makes
 * one ImageView per path when the pager asks for it. An empty-state text appears when there are no
 * paths.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded images of the widget's edition, one a page, opened at the widget's image.
 */
public class ImageGalleryActivity extends BaseWidgetActivity {

	private final List<String> mImagePaths = new ArrayList<String>();

	@Override
	protected void showWidget(Widget widget) throws Exception {
		setContentView(R.layout.launcher_image_gallery_activity);
		long editionId = DatabaseHelper.getEditionIdOfPage(widget.getPageId());
		int currentItem = 0;
		for (Widget imageWidget : DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId)) {
			if (imageWidget.mId == widget.mId) {
				// The index the path is about to get. If the launched widget comes third, the size
				// is 2 before the add, so the pager opens at item 2. If the widget is not among
				// them, the pager opens at 0.
				currentItem = mImagePaths.size();
			}
			mImagePaths.add(imageWidget.getFilePath());
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.image_gallery_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setCurrentItem(currentItem);
		findViewById(R.id.image_gallery_empty_text).setVisibility(mImagePaths.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImagePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The ImageView returned by instantiateItem is itself the page key, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageGalleryActivity.this);
			container.addView(imageView);
			BitmapLoader.loadBitmap(mImagePaths.get(position), imageView, null);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are never cached here; a page that comes back gets a new ImageView and loads
			// its bitmap again.
			container.removeView((View) object);
		}
	}
}
