/*
 * Runs a full-text search on the server and keeps its outcome in fields, so a recreated view shows
 * it again without a new request. A search flows from the phrase through createSearchUrl into a
 * GET request. Its answer is accepted only if its URL equals mRunningSearchUrl. Accepted hits are
 * shown, announced with SearchFinishedEvent, and then matched with covers loaded from the database
 * in the background. Filter events repeat the current phrase with new date parameters. A tapped
 * hit opens the reader at its page, either with a stored cover or after fetching the cover from
 * the server.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the phrase in the text of all editions on the server and lists the hits; a tapped hit
 * opens the reader at its page. The filter overlay's date range narrows the search; a new phrase
 * searches without it again.
 */
public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();

	/**
	 * Same request code as the covers and bookmarks use, so the kiosk treats the reader's return alike.
	 */
	public static final int REQUEST_CODE_OPEN_READER = 1001;

	private static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

	private static final String QUERY_PARAMETER_PHRASE = "q";
	private static final String QUERY_PARAMETER_DATE_FROM = "date_from";
	private static final String QUERY_PARAMETER_DATE_TO = "date_to";

	private View						mLayout;
	private SearchResultsListAdapter	mListAdapter;
	/**
	 * Read from the arguments in onCreate and replaced by each new search. Filter events search it
	 * again.
	 */
	private String						mSearchPhrase;
	/**
	 * Null means no date limits. FilterAppliedEvent sets it; a new phrase or a filter reset clears
	 * it.
	 */
	private FilterParams				mFilterParams;
	/**
	 * Null until the first answer arrives. onCreateView uses it to choose between searching and
	 * redisplaying.
	 */
	private List<SearchResult>			mSearchResults;

	/**
	 * Only the URL of the latest search counts; answers to earlier ones are dropped.
	 */
	private String						mRunningSearchUrl;

	/**
	 * @param filterModeName the kiosk's filter mode; the search covers all editions whatever it is
	 */
	public static SearchResultsFragment instantiateWithSearchPhrase(Context context, String filterModeName, String searchPhrase) {
		SearchResultsFragment searchResultsFragment = (SearchResultsFragment) instantiate(context, SearchResultsFragment.class.getName());
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_SEARCH_PHRASE, searchPhrase);
		searchResultsFragment.setArguments(args);
		return searchResultsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the arguments here ensures mSearchPhrase is set before onCreateView starts the
		// first search.
		initArguments();
	}

	private void initArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.search_results_fragment, container, false);

		initListView();
		// A view rebuilt while this fragment instance lives on shows the kept results instead of
		// searching again.
		if (mSearchResults == null) {
			handleDoSearchInEditionsAsync(mSearchPhrase);
		} else {
			showSearchResults(mSearchResults);
		}

		return mLayout;
	}

	private void initListView() {
		ListView listView = (ListView) mLayout.findViewById(R.id.search_results_list);
		mListAdapter = new SearchResultsListAdapter(mContext);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();

		tryUnregisterEventBus();
	}

	/* Search
	 *****************************************************************************************************/

	/**
	 * Searches a new phrase, without a date filter.
	 */
	public void handleDoSearchInEditionsAsync(String searchPhrase) {
		mSearchPhrase = searchPhrase;
		mFilterParams = null;
		// A new phrase drops the date filter and posts DeactivateFilterIconEvent to match.
		EventBusProvider.getInstance().post(new DeactivateFilterIconEvent());
		handleSearchAsync();
	}

	private void handleSearchAsync() {
		// Without a connection only a toast appears, and the shown results stay as they were.
		if (NetworkHelper.isNetworkAvailable()) {
			trySearchAsync();
		} else {
			toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void trySearchAsync() {
		try {
			searchAsync(createSearchUrl());
		} catch (ApiNotInitializedException e) {
			Log.e(LOG_TAG, ":: trySearchAsync ::", e);
			toastLong(R.string.toast_error_search_failed, e.getMessage());
		}
	}

	private String createSearchUrl() throws ApiNotInitializedException {
		ApiUrls apiUrls = PreferencesHelper.getApiUrls();
		// A missing profile or an empty search URL becomes ApiNotInitializedException, which
		// trySearchAsync reports as a search error toast.
		if (apiUrls == null || TextUtils.isEmpty(apiUrls.mSearchUrl)) {
			throw new ApiNotInitializedException("The profile holds no search url");
		}
		Uri.Builder uriBuilder = Uri.parse(apiUrls.mSearchUrl).buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_PHRASE, mSearchPhrase);
		if (mFilterParams != null) {
			appendDateIfSet(uriBuilder, QUERY_PARAMETER_DATE_FROM, mFilterParams.getDateFrom());
			appendDateIfSet(uriBuilder, QUERY_PARAMETER_DATE_TO, mFilterParams.getDateTo());
		}
		return uriBuilder.build().toString();
	}

	private void appendDateIfSet(Uri.Builder uriBuilder, String parameterName, Date date) {
		if (date != null) {
			// Locale.US keeps the date's digits ASCII whatever the device locale is.
			uriBuilder.appendQueryParameter(parameterName, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
		}
	}

	private void searchAsync(String searchUrl) {
		// Recorded before sending, so only this URL's answer is accepted. A newer search
		// overwrites it, and answers to older searches are then dropped.
		mRunningSearchUrl = searchUrl;
		showProgress(true);
		// Without the ETag the server answers a repeated search with the hits, not with 304.
		ETagCache.removeETag(searchUrl);
		ServerHelper.sendSimpleGetRequest(searchUrl, createSearchListener(searchUrl));
	}

	private RequestListener<Reader> createSearchListener(final String searchUrl) {
		return new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader response, int statusCode) {
				if (isLatestSearch(searchUrl)) {
					handleSearchResponse(response);
				}
			}

			@Override
			public void onResponseFailed(Exception e) {
				if (isLatestSearch(searchUrl)) {
					Log.e(LOG_TAG, ":: onResponseFailed ::", e);
					showProgress(false);
					toastLong(R.string.toast_error_search_failed, e.getMessage());
				}
			}
		};
	}

	private boolean isLatestSearch(String searchUrl) {
		// The isAdded check keeps a late answer from touching the views of a detached fragment. A
		// repeated search with an identical URL counts as the same search.
		return searchUrl.equals(mRunningSearchUrl) && isAdded();
	}

	private void handleSearchResponse(Reader response) {
		// Clearing the URL first means any further answer for the same URL is ignored.
		mRunningSearchUrl = null;
		// Gson returns null for an empty body. That null becomes an empty list, so the no-results
		// text shows.
		List<SearchResult> searchResults = new Gson().fromJson(response, new TypeToken<List<SearchResult>>() {}.getType());
		mSearchResults = searchResults != null ? searchResults : new ArrayList<SearchResult>();
		showSearchResults(mSearchResults);
		// Posted before the covers are loaded, so listeners receive the hits as parsed.
		EventBusProvider.getInstance().post(new SearchFinishedEvent(mSearchResults));
		loadCoversOfSearchResultsAsync(mSearchResults);
	}

	private void showSearchResults(List<SearchResult> searchResults) {
		showProgress(false);
		mListAdapter.setSearchResults(searchResults);
		mLayout.findViewById(R.id.search_results_no_results_text)
				.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void showProgress(boolean isSearching) {
		mLayout.findViewById(R.id.search_results_progress).setVisibility(isSearching ? View.VISIBLE : View.GONE);
	}

	/**
	 * The stored covers give the hits their edition titles and open the reader without a request.
	 */
	private void loadCoversOfSearchResultsAsync(final List<SearchResult> searchResults) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Map<Long, Cover>>(createCoversLoadedListener()) {
			@Override
			protected Map<Long, Cover> doInBackground() {
				return getStoredCovers(searchResults);
			}
		});
	}

	private static Map<Long, Cover> getStoredCovers(List<SearchResult> searchResults) {
		Map<Long, Cover> coversByEditionId = new HashMap<>();
		for (SearchResult searchResult : searchResults) {
			try {
				// Each edition is looked up only once, even when it has several hits. Editions not
				// stored on the device are left out of the map.
				if (!coversByEditionId.containsKey(searchResult.mEditionId)) {
					coversByEditionId.put(searchResult.mEditionId, DatabaseHelper.getCover(searchResult.mEditionId));
				}
			} catch (CoverNotFoundException e) {
				// fetched from the server when tapped
			}
		}
		return coversByEditionId;
	}

	private AutomaticInvokerTaskListener<Map<Long, Cover>> createCoversLoadedListener() {
		return new AutomaticInvokerTaskListener<Map<Long, Cover>>() {
			@Override
			public void onTaskFinished(Map<Long, Cover> coversByEditionId) {
				mListAdapter.setCovers(coversByEditionId);
			}
		};
	}

	/* Filter
	 *****************************************************************************************************/

	@Subscribe
	public void onFilterApplied(FilterAppliedEvent event) {
		// Keeps the phrase and searches again with the new dates. The URL differs, so an answer
		// still pending for the previous search is dropped.
		mFilterParams = event.mFilterParams;
		handleSearchAsync();
	}

	@Subscribe
	public void onFilterResetted(FilterResettedEvent event) {
		mFilterParams = null;
		handleSearchAsync();
	}

	/* Open a search result
	 *****************************************************************************************************/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SearchResult searchResult = mListAdapter.getItem(position);
		Cover cover = mListAdapter.getCover(searchResult.mEditionId);
		// A cover stored on the device opens the reader at once; otherwise the cover is fetched
		// first.
		if (cover != null) {
			openReader(cover, searchResult);
		} else {
			tryRequestCoverAndOpenReader(searchResult);
		}
	}

	private void tryRequestCoverAndOpenReader(final SearchResult searchResult) {
		try {
			// Without the ETag an unchanged cover comes with its body, not as 304.
			ETagCache.removeETag(ServerUrlHolder.getCoverUrl(searchResult.mEditionId));
			ServerHelper.sendCoverRequest(searchResult.mEditionId, createCoverListener(searchResult));
		} catch (ApiNotInitializedException e) {
			Log.e(LOG_TAG, ":: tryRequestCoverAndOpenReader ::", e);
			toastLong(R.string.toast_error_search_failed, e.getMessage());
		}
	}

	private RequestListener<Reader> createCoverListener(final SearchResult searchResult) {
		return new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader response, int statusCode) {
				Cover cover = GsonHelper.parseCoverFromReader(response);
				// A cover that fails to parse, or an answer that arrives after the fragment was
				// detached, opens nothing.
				if (cover != null && isAdded()) {
					openReader(cover, searchResult);
				}
			}

			@Override
			public void onResponseFailed(Exception e) {
				Log.e(LOG_TAG, ":: createCoverListener ::", e);
				if (isAdded()) {
					toastLong(R.string.toast_error_search_failed, e.getMessage());
				}
			}
		};
	}

	private void openReader(Cover cover, SearchResult searchResult) {
		// The hit's page index makes the reader open on that page. The request code lets the
		// calling activity recognise the reader's result.
		ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, searchResult.mPageIndex,
				REQUEST_CODE_OPEN_READER);
	}
}
