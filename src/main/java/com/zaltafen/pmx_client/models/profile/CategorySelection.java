/*
 * Describes which categories' covers to fetch, and holds the paging and date-filter state for that
 * request, persisted by ORMLite in category_selections. The factories build the base covers URL
 * either from category ids through ServerUrlHolder or from a URL given directly. getCoversUrl
 * returns that URL unchanged unless both filter dates are set. In that case it cuts off any
 * "?page=" part and appends date_from and date_to as yyyy-MM-dd query parameters. The category
 * list is held in memory only.
 */
package com.zaltafen.pmx_client.models.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Dataholder representing the selected set of categories (and their covers)
 */

@DatabaseTable(tableName = CategorySelection.DB_TABLE_NAME)
public class CategorySelection {
        public static final String JSON_KEY_DATE_FROM = "date_from";
        public static final String JSON_KEY_DATE_TO = "date_to";
        public static final String DB_TABLE_NAME = "category_selections";
        public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
        public static final String DB_COLUMN_COVERS_URL = "covers_url";
        public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
        public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
        public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
        public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
        public static final String DB_COLUMN_FILTER_DATE_FROM = "filter_date_from";
        public static final String DB_COLUMN_FILTER_DATE_TO = "filter_date_to";
        
        @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_FROM)
        private Date mFilterDateFrom;
        @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_TO)
        private Date mFilterDateTo;
        /**
         * Filled by ORMLite on insert; until then it is 0, or -1 for a selection built by
         * createWithoutCategories.
         */
        @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
        private long mInternalId;

        /**
         * Base URL before any date filter; use getCoversUrl to get the filtered form.
         */
        @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
        private String mCoversUrl;
        @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
        public String mNextCoversUrl;
        @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
        public int mCurrentPageNumber;
        @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
        public int mTotalPages;
        @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
        public boolean mAreCoversInitialized;

        /**
         * Has no database annotation, so it is not stored; an instance read from the database gets
         * the empty list from this initializer.
         */
        public List<Category> mCategories = new ArrayList<>();

        /**
         * Private, so code outside this class gets instances only through the create methods.
         */
        private CategorySelection() {
        }

        public static CategorySelection create(Category category) throws ApiNotInitializedException {
                List<Category> categories = new ArrayList<>();
                categories.add(category);
                return create(categories);
        }

        /**
         * The given list is kept as is, not copied, and the covers URL is built from its ids in
         * list order. ApiNotInitializedException comes from the ServerUrlHolder call.
         */
        public static CategorySelection create(List<Category> categories) throws ApiNotInitializedException {
                List<Long> categoryIds = createCategoryIds(categories);
                CategorySelection categorySelection = new CategorySelection();
                categorySelection.mCategories = categories;
                categorySelection.mCoversUrl = ServerUrlHolder.getCoversUrl(categoryIds);
                return categorySelection;
        }

        /**
         * For a covers URL that is already known; the category list stays empty, so getCategoryIds
         * returns an empty list.
         */
        public static CategorySelection create(String coversUrl) {
                CategorySelection categorySelection = new CategorySelection();
                categorySelection.mCoversUrl = coversUrl;
                return categorySelection;
        }

        private static List<Long> createCategoryIds(Collection<Category> categories) {
                List<Long> categoryIds = new ArrayList<>();
                for (Category category : categories) categoryIds.add(category.mId);
                return categoryIds;
        }

        /**
         * Same as create with an empty list, except the internal id is set to -1 instead of left
         * at 0.
         */
        public static CategorySelection createWithoutCategories() throws ApiNotInitializedException {
                CategorySelection categorySelection = create(new ArrayList<Category>());
                categorySelection.mInternalId = -1;
                return categorySelection;
        }

        public List<Long> getCategoryIds() {
                // Builds a new list on each call, and returns an empty one when the public field
                // has been set to null.
                return mCategories == null ? new ArrayList<Long>() : createCategoryIds(mCategories);
        }

        public long getId() {
                return mInternalId;
        }

        public void setFilterParams(FilterParams filterParams) {
                // Both dates are copied as given; a null in either leaves isFilterSet false, so
                // the URL stays unfiltered.
                mFilterDateFrom = filterParams.getDateFrom();
                mFilterDateTo = filterParams.getDateTo();                      
        }
        
        public String formatDate(Date dateToFormat){
        	// A new formatter is created on each call; it gives four-digit year, then zero-padded
        	// month and day, in the default time zone.
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        	return formatter.format(dateToFormat);
        }
        private String getPreparedUrl (String baseUrl){
            // Reached only through getCoversUrl when both dates are set, so formatDate never
            // receives null here. The dates are appended after the page part has been removed.
            String preparedBaseUrl = prepareBaseUrl(baseUrl);
            Uri.Builder uriBuilder = Uri.parse(preparedBaseUrl).buildUpon();
            uriBuilder.appendQueryParameter(JSON_KEY_DATE_FROM, formatDate(mFilterDateFrom));
            uriBuilder.appendQueryParameter(JSON_KEY_DATE_TO,formatDate(mFilterDateTo));
            
            return uriBuilder.build().toString();
        }
        
        /**
         	Tranforms cases like
         	http://some.example?page=1?date_from=2014-09-30&date_to=2014-10-01"
         	into
         	http://some.example?date_from=2014-09-30&date_to=2014-10-01"
        */
        private String prepareBaseUrl(String baseUrl) {
            // Everything from the first "?page=" onward is dropped, including any later
            // parameters: "covers?page=3&x=1" becomes "covers". Empty or null input is returned
            // unchanged.
            return (!TextUtils.isEmpty(baseUrl) && baseUrl.contains("?page=")) ? baseUrl.substring(0,  baseUrl.indexOf("?page=")) : baseUrl;
        }
        
        /**
         * Clears both dates, sets paging back to page 1 and asks ETagCache to remove all of its
         * ETags.
         */
        public void resetFilterParams(){
                mFilterDateFrom = null;
                mFilterDateTo = null;
                mCurrentPageNumber = 1;
                ETagCache.removeAllETags();
        }
        
        public String getCoversUrl (){
           // Without both dates, the stored URL is returned unchanged, page parameter included.
           return (isFilterSet()) ? getPreparedUrl(mCoversUrl) : mCoversUrl;
        }
        
        public boolean isFilterSet(){
                return mFilterDateFrom != null && mFilterDateTo != null;
        }

        
        /**
         * Throws DateNotSetException instead of returning null; getFilterParams hands back the raw
         * values, null included.
         */
        public Date getFilterDateFrom() throws DateNotSetException {
            if (mFilterDateFrom == null)
                throw new DateNotSetException("date_from");
            return mFilterDateFrom;
        }
        
        public Date getFilterDateTo() throws DateNotSetException {
            if (mFilterDateTo == null)
                throw new DateNotSetException("date_to");
            return mFilterDateTo;
        }
        
        public FilterParams getFilterParams(){               
        	return new FilterParams(mFilterDateFrom, mFilterDateTo);
        }
}
