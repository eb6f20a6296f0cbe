/*
 * Converts the server's JSON into model objects and turns Amazon purchase responses into JSON, all
 * through one Gson built once and reused by every call. The builder registers a factory that Gson
 * asks for every type it needs to read or write. For types implementing JsonHalCompatible, the
 * factory returns a wrapper around Gson's normal adapter: reading first fills the object as usual
 * and then calls initUrlsFromJsonHalLinks on it, while writing passes straight through. Because
 * Gson looks up field adapters through the same factories, the hook also runs for
 * JsonHalCompatible objects nested inside other models.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.IOException;
import java.io.Reader;

/**
 * Turns the server's JSON into the app's models and back. Every object that carries HAL links
 * ({@link JsonHalCompatible}) takes its URLs from them as soon as it is read.
 */
public class GsonHelper {

    /**
     * Gson's own date handling: it reads ISO 8601 dates such as "2025-01-15" and what a plain
     * {@link Gson} wrote.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(createJsonHalTypeAdapterFactory())
            .create();

    private GsonHelper() {
    }

    /**
     * Malformed JSON makes Gson throw, and none of these methods catch it. A reader passed in is
     * not closed here, so closing it stays with the caller.
     */
    public static Profile parseProfileFromReader(Reader reader) {
        return GSON.fromJson(reader, Profile.class);
    }

    public static CoversContainer parseCoversContainerFromReader(Reader reader) {
        return GSON.fromJson(reader, CoversContainer.class);
    }

    public static Cover parseCoverFromReader(Reader reader) {
        return GSON.fromJson(reader, Cover.class);
    }

    public static Cover parseCoverFromJson(String coverJson) {
        return GSON.fromJson(coverJson, Cover.class);
    }

    public static Edition parseEditionFromReader(Reader reader) {
        return GSON.fromJson(reader, Edition.class);
    }

    public static EditionDownloadResponse parseEditionDownloadResponseFromReader(Reader reader) {
        return GSON.fromJson(reader, EditionDownloadResponse.class);
    }

    public static SearchResult parseSearchResultFromJson(String searchResultJson) {
        return GSON.fromJson(searchResultJson, SearchResult.class);
    }

    public static User parseUserFromReader(Reader reader) {
        return GSON.fromJson(reader, User.class);
    }

    public static SMSPurchaseResponse parseSMSPurchaseResponeFromReader(Reader reader) {
        return GSON.fromJson(reader, SMSPurchaseResponse.class);
    }

    /**
     * Although the name says parse, this writes JSON. The object's fields are serialized by
     * reflection, and no JsonHalCompatible hook runs on writing.
     */
    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse purchaseResponse) {
        return GSON.toJson(purchaseResponse);
    }

    public static String parseAmazonPurchaseUpdatesResponseToJson(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        return GSON.toJson(purchaseUpdatesResponse);
    }

    /**
     * Wraps the reading of every {@link JsonHalCompatible} type so that
     * {@link JsonHalCompatible#initUrlsFromJsonHalLinks()} runs on each object read, wherever it
     * is nested.
     */
    private static TypeAdapterFactory createJsonHalTypeAdapterFactory() {
        // Gson calls create for each type it needs an adapter for and caches the adapter it gets
        // back.
        return new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                if (!JsonHalCompatible.class.isAssignableFrom(type.getRawType())) {
                    // Null tells Gson that this factory does not handle the type, so the next
                    // factory or the built-in adapter is used.
                    return null;
                }
                // getDelegateAdapter skips this factory, so the wrapper gets the adapter Gson
                // would otherwise use and does not get itself back.
                return createJsonHalTypeAdapter(gson.getDelegateAdapter(this, type));
            }
        };
    }

    private static <T> TypeAdapter<T> createJsonHalTypeAdapter(final TypeAdapter<T> delegate) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // Nested JsonHalCompatible fields are read through their own wrapped adapters, so
                // their URLs are set before this object's hook runs.
                T value = delegate.read(in);
                // A JSON null is read as null, which is returned as it is without the hook.
                if (value != null) {
                    ((JsonHalCompatible) value).initUrlsFromJsonHalLinks();
                }
                return value;
            }
        };
    }
}
