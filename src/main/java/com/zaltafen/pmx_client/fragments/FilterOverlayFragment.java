/*
 * Lets the user pick a date range, for the covers when no search phrase was passed and for a
 * phrase's search results otherwise, and reports the choice over the event bus. On view creation a
 * background task fills the two pickers, and its listener writes the dates into them on
 * completion. Apply reads both pickers, while reset for the covers first clears the stored filters
 * in the background. Every close path pops the overlay's back stack entry. The bus registration
 * lasts from resume to pause, and tearing down the view always posts the closed event.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;

import java.util.Calendar;
import java.util.Date;

/**
 * Date range filter laid over the covers (of the current category selection) or over the search
 * results (of a phrase). Apply posts {@link FilterAppliedEvent}, reset posts
 * {@link FilterResettedEvent}; both close the overlay, as do its close button, the back key and
 * {@link CloseFilterOverlayEvent}. Closing posts {@link FilterClosedEvent}.
 */
public class FilterOverlayFragment extends BaseFragment {

	private static final String LOG_TAG = FilterOverlayFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

	private View		mLayout;
	private DatePicker	mDateFromPicker;
	private DatePicker	mDateToPicker;

	/**
	 * Null while the overlay filters the covers.
	 */
	private String		mSearchPhrase;

	public static FilterOverlayFragment instantiateForCategories(Context context) {
		// Created without arguments, so mSearchPhrase stays null and the overlay works on the
		// covers.
		return (FilterOverlayFragment) instantiate(context, FilterOverlayFragment.class.getName());
	}

	public static FilterOverlayFragment instantiateWithSearchPhrase(Context context, String searchPhrase) {
		// Reuses the covers factory and only adds the phrase; a null phrase here still yields
		// covers mode.
		FilterOverlayFragment filterOverlayFragment = instantiateForCategories(context);
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_SEARCH_PHRASE, searchPhrase);
		filterOverlayFragment.setArguments(args);
		return filterOverlayFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The phrase must be known before onCreateView, because the title and the initial dates
		// both branch on it.
		initArguments();
	}

	private void initArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	private boolean isForCategories() {
		// Only null selects covers; an empty phrase still counts as search mode.
		return mSearchPhrase == null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.filter_overlay_fragment, container, false);

		initTitle();
		initDatePickers();
		initButtons();
		// Runs after initDatePickers, since its listener writes into the pickers found there.
		initDatesAsync();

		return mLayout;
	}

	private void initTitle() {
		TextView title = (TextView) mLayout.findViewById(R.id.filter_overlay_title);
		title.setText(isForCategories()
				? getString(R.string.filter_overlay_title_covers)
				: getString(R.string.filter_overlay_title_search_results, mSearchPhrase));
	}

	private void initDatePickers() {
		mDateFromPicker = (DatePicker) mLayout.findViewById(R.id.filter_overlay_date_from_picker);
		mDateToPicker = (DatePicker) mLayout.findViewById(R.id.filter_overlay_date_to_picker);
	}

	private void initButtons() {
		mLayout.findViewById(R.id.filter_overlay_apply_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleApplyFilter();
			}
		});
		mLayout.findViewById(R.id.filter_overlay_reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleResetFilter();
			}
		});
		mLayout.findViewById(R.id.filter_overlay_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/* Dates shown first
	 *****************************************************************************************************/

	/**
	 * The covers' overlay starts at the filter in force over them; otherwise the range starts at
	 * the earliest publish date and ends today.
	 */
	private void initDatesAsync() {
		// The covers' filter is read here, outside the background work; the task only sees the
		// captured value, and search mode passes null.
		final FilterParams currentFilterParams = isForCategories() ? getCoversFilterParams() : null;
		Utils.executeBackgroundTask(new AutomaticInvokerTask<FilterParams>(createInitialDatesListener()) {
			@Override
			protected FilterParams doInBackground() {
				return getInitialFilterParams(currentFilterParams);
			}
		});
	}

	/**
	 * The filter of the covers fragment's own selection: over "All editions" that is not the stored
	 * current selection.
	 */
	private FilterParams getCoversFilterParams() {
		for (Fragment fragment : getFragmentManager().getFragments()) {
			if (fragment instanceof CoversFragment) {
				return ((CoversFragment) fragment).getFilterParams();
			}
		}
		return null;
	}

	private static FilterParams getInitialFilterParams(FilterParams currentFilterParams) {
		// A filter without a start date counts as none: one holding only an end date falls back to
		// the earliest publish date and loses that end date.
		if (currentFilterParams != null && currentFilterParams.getDateFrom() != null) {
			return currentFilterParams;
		}
		// With a null end date, setDateIfSet leaves the to-picker at its initial value.
		return new FilterParams(tryGetEarliestPublishDate(), null);
	}

	private static Date tryGetEarliestPublishDate() {
		try {
			// Any exception yields null, so the from-picker keeps its initial value instead of the
			// task failing.
			return DatabaseHelper.getEarliestPublishDate();
		} catch (Exception e) {
			// no profile yet, or it has no earliest publish date
			Log.w(LOG_TAG, ":: tryGetEarliestPublishDate :: " + e.getMessage());
			return null;
		}
	}

	private AutomaticInvokerTaskListener<FilterParams> createInitialDatesListener() {
		return new AutomaticInvokerTaskListener<FilterParams>() {
			@Override
			public void onTaskFinished(FilterParams filterParams) {
				// Both values may be null; setDateIfSet skips a null and leaves that picker as it
				// was.
				setDateIfSet(mDateFromPicker, filterParams.getDateFrom());
				setDateIfSet(mDateToPicker, filterParams.getDateTo());
			}
		};
	}

	private static void setDateIfSet(DatePicker datePicker, Date date) {
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar.MONTH and DatePicker months are both zero-based, so the values pass over
			// unchanged.
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	private static Date getDate(DatePicker datePicker) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the time of day, so the result is midnight in the default time zone, and
		// two identical picks give equal Dates.
		calendar.clear();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return calendar.getTime();
	}

	/* Apply, reset and close
	 *****************************************************************************************************/

	private void handleApplyFilter() {
		FilterParams filterParams = new FilterParams(getDate(mDateFromPicker), getDate(mDateToPicker));
		EventBusProvider.getInstance().post(new FilterAppliedEvent(filterParams));
		close();
	}

	/**
	 * The covers' reset also drops the filter of every stored category selection, before it is
	 * posted.
	 */
	private void handleResetFilter() {
		if (isForCategories()) {
			// In covers mode the reset event is posted only once the stored filters are cleared,
			// so subscribers reload from the cleared store; the overlay still closes at once,
			// without waiting for the task.
			resetFilterParamsInDatabaseAsync();
		} else {
			EventBusProvider.getInstance().post(new FilterResettedEvent());
		}
		close();
	}

	private void resetFilterParamsInDatabaseAsync() {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createFilterResettedListener()) {
			@Override
			protected Void doInBackground() {
				// Clears the filter of every stored category selection, not only the current one.
				DatabaseHelper.resetFilterParams();
				return null;
			}
		});
	}

	private AutomaticInvokerTaskListener<Void> createFilterResettedListener() {
		return new AutomaticInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void result) {
				// Posted from the task listener after doInBackground returns, even if the overlay
				// has already closed.
				EventBusProvider.getInstance().post(new FilterResettedEvent());
			}
		};
	}

	@Subscribe
	public void onCloseFilterOverlay(CloseFilterOverlayEvent event) {
		// Delivered only while the fragment is registered, that is between onResume and onPause.
		close();
	}

	/**
	 * The overlay was added to the back stack under its class name.
	 */
	private void close() {
		// A second click or a late event can arrive after removal, when getFragmentManager would
		// return null.
		if (isAdded()) {
			// POP_BACK_STACK_INCLUSIVE removes the named entry itself along with anything above
			// it.
			getFragmentManager().popBackStack(FilterOverlayFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is kept only while resumed, so a paused overlay ignores close events.
		tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();

		tryUnregisterEventBus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Fires whenever the view is torn down, whichever path closed the overlay, including
		// removal by the system.
		EventBusProvider.getInstance().post(new FilterClosedEvent());
	}
}
