/*
 * Maps one external link of the profile JSON onto a stored row: Gson fills the fields by their
 * JSON names and ORMLite stores them under the column names declared here.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A web page of the publisher (such as the imprint) that the app links to.
 */
@DatabaseTable(tableName = ExternalLink.DB_TABLE_NAME)
public class ExternalLink {
    public static final String DB_TABLE_NAME = "external_links";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";

    /**
     * The server's id is the primary key, not a generated one.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;
    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;

    public ExternalLink() {
    }
}
