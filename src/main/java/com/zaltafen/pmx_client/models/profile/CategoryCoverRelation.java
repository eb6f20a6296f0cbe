/*
 * Join row linking one Category to one Cover in category_cover_relations, so a cover can belong to
 * several categories and a category to several covers.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CategoryCoverRelation.DB_TABLE_NAME)
public class CategoryCoverRelation {
        public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
        public static final String DB_COLUMN_CATEGORY_ID = "category_id";
        public static final String DB_COLUMN_COVER_ID = "cover_id";
        public static final String DB_TABLE_NAME = "category_cover_relations";

        /**
         * Assigned by ORMLite when the row is inserted.
         */
        @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
        private int mInternalId;

        /**
         * Foreign without auto-refresh: on read, only the id is set on the referenced Category,
         * and likewise for the Cover below.
         */
        @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true)
        private Category mCategory;

        @DatabaseField(columnName = DB_COLUMN_COVER_ID, foreign = true)
        private Cover mCover;

        public CategoryCoverRelation() {
        }

        public CategoryCoverRelation(Category category, Cover cover) {
                mCategory = category;
                mCover = cover;
        }
}
