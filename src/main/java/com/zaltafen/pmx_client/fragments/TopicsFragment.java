package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.TopicsGridAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;

import java.util.List;

/**
 * The topic tiles stored with the profile, below the promotion header when there are promotions.
 * A tapped topic is posted as {@link TopicClickedEvent}, so the kiosk opens its category.
 */
public class TopicsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private View				mLayout;
	private ViewPager			mPromotionViewPager;
	private TopicsGridAdapter	mGridAdapter;

	/**
	 * @param topOffset the kiosk header's height while it is in; the kiosk lays this fragment out
	 *                  below its header already, so the topics keep no space of their own for it
	 */
	public static TopicsFragment instantiateWithParams(Context context, int topOffset) {
		// The topOffset argument is not used, and no arguments are set. The fragment is built from
		// its class name, the same way the framework re-creates it.
		return (TopicsFragment) instantiate(context, TopicsFragment.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.topics_fragment, container, false);

		// These steps run in this order so that mPromotionViewPager and mGridAdapter exist before
		// the two loads whose listeners use them.
		initPromotionViewPager();
		initGridView();
		refresh();
		// mLayout was set above, so this call loads the promotions and does not skip.
		refreshPromotionDataIfNeeded();

		return mLayout;
	}

	private void initPromotionViewPager() {
		mPromotionViewPager = (ViewPager) mLayout.findViewById(R.id.topics_promotion_view_pager);
	}

	private void initGridView() {
		GridView gridView = (GridView) mLayout.findViewById(R.id.topics_grid);
		mGridAdapter = new TopicsGridAdapter(mContext);
		gridView.setAdapter(mGridAdapter);
		gridView.setOnItemClickListener(this);
	}

	/* Topics
	 *****************************************************************************************************/

	/**
	 * Reloads the topics from the database.
	 */
	public void refresh() {
		// The topics are read off the main thread. The listener hands the whole list to the grid
		// adapter in one step.
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Topic>>(createTopicsLoadedListener()) {
			@Override
			protected List<Topic> doInBackground() {
				return DatabaseHelper.getTopics();
			}
		});
	}

	private AutomaticInvokerTaskListener<List<Topic>> createTopicsLoadedListener() {
		return new AutomaticInvokerTaskListener<List<Topic>>() {
			@Override
			public void onTaskFinished(List<Topic> topics) {
				mGridAdapter.setTopics(topics);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the grid adapter, so the event carries the tapped topic.
		EventBusProvider.getInstance().post(new TopicClickedEvent(mGridAdapter.getItem(position)));
	}

	/* Promotions
	 *****************************************************************************************************/

	/**
	 * Reloads the promotions from the database while the fragment shows; the header is hidden when
	 * there are none.
	 */
	public void refreshPromotionDataIfNeeded() {
		// mLayout is only set in onCreateView. A call before the view exists does nothing, and
		// onCreateView loads the promotions itself.
		if (mLayout != null) {
			AsyncDatabaseHelper.getPromotionElements(new AutomaticInvokerTaskListener<List<PromotionElement>>() {
				@Override
				public void onTaskFinished(List<PromotionElement> promotionElements) {
					handlePromotionHeaderVisibility(promotionElements);
				}
			});
		}
	}

	private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
		// The load answers asynchronously, and the fragment may have been detached by then. The
		// child fragment manager and mContext are only usable while the fragment is attached.
		if (!isAdded()) {
			return;
		}
		if (promotionElements.isEmpty()) {
			mPromotionViewPager.setVisibility(View.GONE);
		} else {
			// Each load builds a new adapter, so the pages always match the latest elements.
			mPromotionViewPager.setAdapter(new PromotionViewPagerAdapter(mContext, getChildFragmentManager(), promotionElements));
			mPromotionViewPager.setVisibility(View.VISIBLE);
		}
	}
}
