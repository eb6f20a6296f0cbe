/*
 * Builds the left menu: filter buttons that share a single checkmark, a Topics button shown only
 * when topics exist in the database, and an expandable category tree whose selections are posted
 * on the event bus as a CategoryClickEvent. The first checkmark comes from the filter mode saved
 * in PreferencesHelper. The category list's open or closed state is kept there too, so the caret
 * set in onCreateView matches the list's last state. Database reads run through
 * AsyncDatabaseHelper callbacks, and refreshAsync fills the category tree, which onCreateView
 * leaves empty. When the Topics or category controls are hidden while their mode is current, the
 * checkmark moves to All Editions.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CategoryParentChildListAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.MultipleParentChildListView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.List;

public class LeftMenuFragment extends BaseFragment {

	private static final String LOG_TAG = LeftMenuFragment.class.getSimpleName();

	/**
	 * Milliseconds that Handler.postDelayed waits before opening or closing the category list
	 * after a click.
	 */
	private static final int	TOGGLE_CATEGORY_LIST_DELAY			= 300;
	private static final int	CATERGORY_CARET_ANIMATION_DURATION	= 500;

	/**
	 * Looked up with findViewWithTag, so each must equal the tag a button carries in the inflated
	 * layout.
	 */
	private static final String TAG_BOOKMARKS				= "tag_bookmarks";
	private static final String TAG_DOWNLOADED				= "tag_downloaded";
	private static final String TAG_CATEGORY_SELECTION		= "tag_category_selection";
	private static final String TAG_TOPICS					= "tag_topics";
	private static final String TAG_ALL_EDITIONS			= "tag_all_editions";

	/**
	 * Root of the inflated layout, used for every view lookup; assigned in onCreateView, so the
	 * other methods depend on that having run.
	 */
	private View							mLayout;
	/**
	 * The one button currently showing the checkmark; null until setCheckMark first succeeds.
	 */
	private IconButton						mSelectedButton;
	private IconButton						mAllEditionsButton;
	private MultipleParentChildListView<Category>		mCategoryListView;
	private IconButton 						mCategorySelectionButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);

		// Both buttons are assigned before the async topics check, because its callback uses
		// mAllEditionsButton and setCheckMark.
		initCategoryListView();
		initAllEditionsButton();
		initCategorySelectionButton();
		handleTopicsButtonVisibilityAsync();
		initButtonCheckMarkSelection();

		applyBrandingSettings();

		return mLayout;
	}

	private void initCategoryListView() {
		mCategoryListView = (MultipleParentChildListView<Category>)mLayout.findViewById(R.id.left_menu_category_menu_list_view);
		mCategoryListView.setOuterLayout((RelativeLayout)mLayout.findViewById(R.id.left_menu_fragment_layout));
		mCategoryListView.setOuterScrollView((ScrollView)mLayout.findViewById(R.id.left_menu_scrollview));
		addListenerToCategoryListView();
	}

	private void addListenerToCategoryListView() {
		// Saves the open flag and turns the caret to 90 degrees when opened and back to 0 when
		// closed.
		mCategoryListView.setOnOpenedClosedListener(new MultipleParentChildListView.OnOpenedClosedListener() {
			@Override
			public void onOpened() {
				PreferencesHelper.setIsCategoryListViewOpen(true);
				mCategorySelectionButton.rotateLeftIcon(90, CATERGORY_CARET_ANIMATION_DURATION);
			}
			@Override
			public void onClosed() {
				PreferencesHelper.setIsCategoryListViewOpen(false);
				mCategorySelectionButton.rotateLeftIcon(0, CATERGORY_CARET_ANIMATION_DURATION);
			}
		});
	}

	private void initAllEditionsButton() {
		mAllEditionsButton = (IconButton)mLayout.findViewById(R.id.left_menu_all_editions);
	}

	private void initCategorySelectionButton() {
		mCategorySelectionButton = (IconButton)mLayout.findViewById(R.id.left_menu_category_selection_button);
		// The caret is set without animation, so it matches the saved open state at creation.
		mCategorySelectionButton.setLeftIconRotation(PreferencesHelper.isCategoryListViewOpen() ? 90 : 0);
	}

	/* Handle Visibility of Layouts
	 *****************************************************************************************************/

	private void handleTopicsButtonVisibilityAsync() {
		AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean hasTopics) {
				handleTopicsButtonVisibility(hasTopics);
			}
		});
	}

	private void handleTopicsButtonVisibility(Boolean hasTopics) {
		if(hasTopics)
			showTopicsButton();
		else
			hideTopicsButton();
	}

	private void showTopicsButton() {

		mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.VISIBLE);
		// The divider above All Editions is hidden while Topics is shown and restored when Topics
		// is hidden.
		mAllEditionsButton.hideTopDivider();
	}

	private void hideTopicsButton() {

		mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.GONE);
		mAllEditionsButton.showTopDivider();

		// Hiding Topics moves the checkmark only if TOPICS was the current mode.
		setCheckMarkToAllEditionsButtonIfNeeded(FilterMode.TOPICS);
	}

	private void setCheckMarkToAllEditionsButtonIfNeeded(FilterMode hiddenFilterMode) {
		FilterMode filterMode = PreferencesHelper.getCurrentFilterMode();

		// Only the mode whose button was hidden loses its mark.
		if(filterMode == hiddenFilterMode)
			setCheckMark(mAllEditionsButton);
	}

	/* Check which item is selected based on FilterMode
	 *****************************************************************************************************/

	public void initButtonCheckMarkSelection() {

		FilterMode filterMode = PreferencesHelper.getCurrentFilterMode();

		// DEFAULT and ALL_EDITIONS both mark All Editions; SEARCH_RESULTS has no case and reaches
		// default, leaving the checkmark as it was.
		switch (filterMode) {
		case TOPICS:
			setCheckMark(getButtonByTag(TAG_TOPICS));
			break;
		case ALL_EDITIONS:
			setCheckMark(getButtonByTag(TAG_ALL_EDITIONS));
			break;
		case CATEGORY_SELECTION:
			setCheckMark(getButtonByTag(TAG_CATEGORY_SELECTION));
			break;
		case DOWNLOADED:
			setCheckMark(getButtonByTag(TAG_DOWNLOADED));
			break;
		case BOOKMARKS:
			setCheckMark(getButtonByTag(TAG_BOOKMARKS));
			break;
		case DEFAULT:
			setCheckMark(getButtonByTag(TAG_ALL_EDITIONS));
			break;
		default:
			;
		}
	}

	private IconButton getButtonByTag(String tag) {
		IconButton selectedButton = (IconButton)mLayout.findViewWithTag(tag);

		// if no button has this tag, ALL_EDITIONS is default
		if(selectedButton == null)
			selectedButton = (IconButton)mLayout.findViewWithTag(TAG_ALL_EDITIONS);

		return selectedButton;
	}

	/* Set Checkmark to right Icon
	 *****************************************************************************************************/

	public void setCheckMark(IconButton button) {

		// 1st time
		if(mSelectedButton == null && button != null && isAdded()) {
			// Both branches need a non-null button and an attached fragment, since getString
			// requires one; otherwise the call changes nothing.
			mSelectedButton = button;
			mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
		}
		// any other time
		else if(mSelectedButton != null && button != null && isAdded()) {

			// Clearing the old icon before marking the new button keeps exactly one check; passing
			// the same button again clears it and then re-marks it.
			mSelectedButton.setRightIcon("");

			// set new
			mSelectedButton = button;
			mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
		}
	}

	/* Apply Branding-Settings
	 *****************************************************************************************************/

	private void applyBrandingSettings() {
		// The bookmarks button is shown or hidden by the branding flag alone.
		mLayout.findViewById(R.id.left_menu_bookmarks_button).setVisibility(Branding.getVisibilityForBoolean("bookmarks_enabled"));
	}

	/* Handle Event Bus
	 *****************************************************************************************************/

	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onPause, so bus registration lasts only while the fragment
		// is resumed.
		tryRegisterEventBus();
	}
	@Override
	public void onPause() {
		super.onPause();

		tryUnregisterEventBus();
	}

	/**
	 *  Handle onClick
	 */

	public void handleClickOnIconButton(IconButton v) {

		setCheckMark(v);

		// Clicking any other filter closes an open category list after the delay.
		if(PreferencesHelper.isCategoryListViewOpen()) {
			closeCategoriesListViewWithDelayIfNeeded();
		}
	}

	private void closeCategoriesListViewWithDelayIfNeeded() {
		// An empty list is not closed, so the saved flag and the caret stay as they were.
		if(!mCategoryListView.isEmpty()) {
			closeCategoriesListViewWithDelay();
		}
	}

	private void closeCategoriesListViewWithDelay() {
		// A new Handler binds to the calling thread's Looper, so the close runs on that thread 300
		// ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeCategoriesListView();
			}
		}, TOGGLE_CATEGORY_LIST_DELAY);
	}

	public void closeCategoriesListView() {

		mCategoryListView.close();

		mCategorySelectionButton.rotateLeftIcon(0, CATERGORY_CARET_ANIMATION_DURATION);
	}

	public void onClickCategorySelectionButton(IconButton v) {

		// The category button checks itself and then toggles the list.
		setCheckMark(v);

		toggleCategoryListView(v);
	}

	public void toggleCategoryListView(IconButton v) {

		// The choice reads the saved flag rather than the list view, which keeps it consistent
		// with the listener that writes that flag.
		if(PreferencesHelper.isCategoryListViewOpen()) {
			closeCategoriesListViewWithDelayIfNeeded();
		}
		else {
			openCategoriesListViewWithDelayIfNeeded(v);
		}
	}

	public void openCategoriesListViewWithDelayIfNeeded(final IconButton iconButton) {
		if(!mCategoryListView.isEmpty()) {
			openWithDelay(iconButton);
		}
	}

	public void openWithDelay(final IconButton iconButton) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Rotates the caret of the button that was passed in, which is the clicked
				// category button when called from onClickCategorySelectionButton.
				mCategoryListView.open();
				iconButton.rotateLeftIcon(90, CATERGORY_CARET_ANIMATION_DURATION);
			}
		}, TOGGLE_CATEGORY_LIST_DELAY);
	}

	/* Notify UI that relevant data has changed
	 *****************************************************************************************************/

	public void refreshAsync() {
		// The two loads run independently, and their callbacks may finish in either order.
		initCategoryListViewAdaptersOfCurrentCategorySelectionAsync();
		handleTopicsButtonVisibilityAsync();
	}

	/* Get currently saved CategorySelection
	 *****************************************************************************************************/

	private void initCategoryListViewAdaptersOfCurrentCategorySelectionAsync() {

		// The current selection is loaded first and passed on, so each adapter can start at its
		// selected node.
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				initCategoryListViewAdaptersAsync(categorySelection);
			}
		});
	}

	/* Creates Adapter for each parent-child tree view
	 * and adds it to the multi-parent-child tree view
	 *****************************************************************************************************/

	private void initCategoryListViewAdaptersAsync(final CategorySelection categorySelection) {

		AsyncDatabaseHelper.getCategoriesAsTreeNodes(new BaseTask.TaskListener<List<TreeNode<Category>>>() {

			@Override
			public void onTaskFinished(List<TreeNode<Category>> rootNodes) {
				// After the rebuild, the button and list are shown only if at least one adapter
				// was added; on failure both are hidden.
				initCategoryListViewAdapters(categorySelection, rootNodes);
				handleCategorySelectionVisibility();
			}

			@Override
			public void onTaskFailed(Exception e) {
				hideCategorySelection();
			}
		});
	}

	private void initCategoryListViewAdapters(final CategorySelection categorySelection, List<TreeNode<Category>> rootNodes) {

		// Clearing first keeps a repeated refresh from appending duplicate adapters.
		mCategoryListView.clear();

		addAdaptersForRootNodes(categorySelection, rootNodes);

		// Reapplies a saved closed state to the rebuilt list; when the flag says open, nothing is
		// done.
		closeCategoryListViewAfterLayoutPreparedIfNeeded();
	}

	private void addAdaptersForRootNodes(final CategorySelection categorySelection, List<TreeNode<Category>> rootNodes) {
		// One adapter per root node, added in list order.
		for(TreeNode<Category> rootNode : rootNodes) {
			addAdapterForRootNode(categorySelection, rootNode);
		}
	}

	private void addAdapterForRootNode(final CategorySelection categorySelection, TreeNode<Category> rootNode) {

		// The adapter starts at the selected node inside this root, or at the root itself.
		final TreeNode<Category> selectedNode = getSelectedNode(categorySelection, rootNode);

		CategoryParentChildListAdapter adapter =
				new CategoryParentChildListAdapter(mContext,
						R.id.category_menu_item_container_layout,
						selectedNode);

		// A click on any item posts the selected nodes of all adapters, not just the clicked one.
		mCategoryListView.addAdapter(adapter, new ParentChildItemClickHandler.OnItemClickListener<Category>() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, TreeNode<Category> node) {
				tryInvokeOnCategoryClick();
			}
		});
	}

	private TreeNode<Category> getSelectedNode(CategorySelection categorySelection, TreeNode<Category> rootNode) {

		// Any exception, whether from no matching id or from a null selection, falls back to the
		// root node.
		try {
			rootNode = getSelectedNodeFromDatabase(categorySelection, rootNode);
		} catch (Exception e) {
			// fall back to the root node
		}

		return rootNode;
	}

	private TreeNode<Category> getSelectedNodeFromDatabase(CategorySelection categorySelection, TreeNode<Category> rootNode) throws Exception {

		final List<Category> categories = categorySelection.mCategories;

		// The first selected category found under this root wins: for selected ids [7, 12] with
		// only 12 under the root, node 12 is returned; if 7 is also present, 7 is returned.
		for(Category category : categories) {
			try {
				return rootNode.getNodeById(category.mId);
			} catch (NodeNotFoundException e) {}
		}

		// Reached when no selected id exists under this root, which sends getSelectedNode to its
		// fallback.
		throw new NodeNotFoundException();
	}

	/* Notify Observers
	 *****************************************************************************************************/

	private void tryInvokeOnCategoryClick() {
		try {
			// The selection is built from the data objects of the selected nodes across the whole
			// tree; if CategorySelection.create throws ApiNotInitializedException, the error is
			// logged and no event is posted.
			invokeOnCategoryClick(CategorySelection.create(mCategoryListView.getDataOjectsOfSelectedNodes()));
		} catch (ApiNotInitializedException e) {
			Log.e(LOG_TAG, ":: tryInvokeOnCategoryClick ::", e);
		}
	}

	private void invokeOnCategoryClick(CategorySelection categorySelection) {
		EventBusProvider.getInstance().post(new CategoryClickEvent(categorySelection));
	}

	private void closeCategoryListViewAfterLayoutPreparedIfNeeded() {
		if(!PreferencesHelper.isCategoryListViewOpen())
			mCategoryListView.closeAfterLayoutPrepared();
	}

	private void handleCategorySelectionVisibility() {
		// An empty tree hides both the category button and its list.
		if(!mCategoryListView.isEmpty())
			showCategorySelection();
		else
			hideCategorySelection();
	}

	private void hideCategorySelection() {

		mCategorySelectionButton.setVisibility(View.GONE);
		mCategoryListView.setVisibility(View.GONE);

		// The checkmark moves only if CATEGORY_SELECTION was the current mode.
		setCheckMarkToAllEditionsButtonIfNeeded(FilterMode.CATEGORY_SELECTION);
	}

	private void showCategorySelection() {
		mCategorySelectionButton.setVisibility(View.VISIBLE);
		mCategoryListView.setVisibility(View.VISIBLE);
	}

	/* Handle SavedInstanceState
	 *****************************************************************************************************/

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// do nothing here
	}
}
