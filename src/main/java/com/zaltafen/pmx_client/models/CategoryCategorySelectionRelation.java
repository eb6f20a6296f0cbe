/*
 * Stores one category–selection pair as an ORMLite row. The two foreign fields put only the linked
 * objects' ids into their columns, and a generated internal id keys the row. Nothing in these
 * annotations stops the same pair from being stored twice.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

/**
 * Join table linking category selections to their categories (many-to-many).
 */
@DatabaseTable(tableName = CategoryCategorySelectionRelation.DB_TABLE_NAME)
public class CategoryCategorySelectionRelation {
    public static final String DB_TABLE_NAME = "category_category_selection_relations";
    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_CATEGORY_SELECTION_ID = "category_selection_id";

    /**
     * The database fills this in when the row is created, so a new relation holds zero until then.
     */
    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private int mInternalId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true)
    private Category mCategory;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_SELECTION_ID, foreign = true)
    private CategorySelection mCategorySelection;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public CategoryCategorySelectionRelation() {
    }

    /**
     * A foreign field stores only the linked object's id, so both objects need their ids set
     * before this relation is created.
     */
    public CategoryCategorySelectionRelation(Category category, CategorySelection categorySelection) {
        mCategory = category;
        mCategorySelection = categorySelection;
    }
}
