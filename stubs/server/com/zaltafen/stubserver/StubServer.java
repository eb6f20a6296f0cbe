// Stand-in for the app's content server: a small HTTP server on 127.0.0.1 that serves the catalogue
// in stubs/server/data (read at start), makes page, cover and widget images at run time, and keeps
// device accounts, users, subscriptions, purchases and SMS purchases in memory.
// Page files are encrypted the way utils.io.DecryptionInputStream reads them: byte i of the file is
// byte i of the PNG XOR PAGE_KEY[i % PAGE_KEY.length] (US-ASCII "pmx-page-key"), no header.
package com.zaltafen.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Routes (paths below the base URL; the app finds most of them through the profile's HAL links):
 * GET "" profile · POST accounts (the device account of a device_id; answers a user with its auth_token) ·
 * POST users/register|login|logout · GET editions?categories=&date_from=&date_to=&page= covers ·
 * GET editions/{id}/cover · GET editions/{id}/download (edition request) ·
 * GET editions/{id}/edition.json|preview.json · GET pages/{id}/file (encrypted) ·
 * GET pages/{id}/image?width= · GET widgets/{id}/file · GET images/{covers|categories|promotions|icon}/{id}?width= ·
 * GET search?q=&date_from=&date_to= · GET promotions · POST vouchers?code= (always refused) · POST push_tokens ·
 * POST purchases/{store}, subscriptions/{store} (store receipts: always refused) ·
 * POST purchases/{store}/restore · POST purchases/sms, GET purchases/sms/{id} ·
 * POST subscriptions/{id}/cancel · GET terms.
 * GETs answer with an ETag and give 304 for a matching If-None-Match.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    static final byte[] PAGE_KEY = "pmx-page-key".getBytes(StandardCharsets.US_ASCII);
    private static final int COVERS_PER_PAGE = 6;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String PNG = "image/png";

    private final File mDataDir;
    private final Map<String, Account> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Account> mDeviceAccounts = new ConcurrentHashMap<>();
    private final Map<String, Account> mUsersByEmail = new ConcurrentHashMap<>();
    private final Map<String, String> mTokensOfDevices = new ConcurrentHashMap<>();
    private final Map<Long, JsonObject> mSmsPurchases = new ConcurrentHashMap<>();
    private final List<String> mRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Response> mNextAnswers = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(1);
    private final Map<Long, JsonObject> mCovers = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mEditions = new HashMap<>();
    private final Map<Long, JsonObject> mPages = new HashMap<>();
    private final Map<Long, JsonObject> mWidgets = new TreeMap<>();
    private final Map<Long, Long> mEditionIdOfPage = new HashMap<>();
    private final Map<Long, Long> mPageIdOfWidget = new HashMap<>();
    private final Map<Long, Long> mParentIds = new HashMap<>();

    private HttpServer mHttpServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private JsonObject mProfile;
    private JsonArray mCategories;
    private JsonArray mPromotions;

    /** A device account or a registered user; what it may read hangs on it. */
    private static class Account {
        String mEmail;
        String mPassword;
        final Set<Long> mPurchasedEditionIds = new HashSet<>();
        final List<JsonObject> mSubscriptions = new ArrayList<>();
    }

    private static class Response {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Response(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    public StubServer() {
        this(new File(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public StubServer(File dataDir) {
        mDataDir = dataDir;
    }

    /** Runs the server on its own, e.g. for curl: the port is the first argument. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server at " + server.getBaseUrl());
    }

    public synchronized void start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        mBaseUrl = "http://127.0.0.1:" + port + "/";
        loadData();
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttpServer.createContext("/", this::handle);
        mExecutor = Executors.newFixedThreadPool(4);
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.start();
    }

    public synchronized void stop() {
        if (mHttpServer != null) {
            mHttpServer.stop(0);
            mExecutor.shutdownNow();
            mHttpServer = null;
        }
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    // ==================== test-only grants (no HTTP route reaches these) ====================

    /** Marks an edition as bought by the account that the auth token is signed in to. */
    public void grantPurchase(String authToken, long editionId) {
        Account account = getAccount(authToken);
        synchronized (account) {
            account.mPurchasedEditionIds.add(editionId);
        }
    }

    /** Gives the account of the auth token a subscription of the given type, valid until {@code validTo}. */
    public void grantSubscription(String authToken, long subscriptionTypeId, int storeType, Date validTo) {
        Account account = getAccount(authToken);
        long id = mNextId.getAndIncrement();
        JsonObject subscription = new JsonObject();
        subscription.addProperty("id", id);
        subscription.addProperty("subscription_type_id", subscriptionTypeId);
        subscription.addProperty("store_type", storeType);
        subscription.addProperty("valid_to", formatDate(validTo));
        subscription.addProperty("is_cancelled", false);
        subscription.addProperty("cancellation_url", mBaseUrl + "subscriptions/" + id + "/cancel");
        synchronized (account) {
            account.mSubscriptions.add(subscription);
        }
    }

    /** What the app asked for, as "METHOD path body" in order: the server's request log, for tests to read. */
    public List<String> getRequests() {
        return mRequests;
    }

    /** The next request for the path gets this answer in place of its own, as a broken server or proxy may give it. */
    public void answerNextRequest(String path, int status, String body) {
        mNextAnswers.put(path, new Response(status, "text/html", body.getBytes(StandardCharsets.UTF_8)));
    }

    private Account getAccount(String authToken) {
        Account account = authToken == null ? null : mSessions.get(authToken);
        if (account == null)
            throw new IllegalArgumentException("No account has the auth token " + authToken);
        return account;
    }

    // ==================== data ====================

    private void loadData() throws IOException {
        mProfile = readData("profile.json").getAsJsonObject();
        mCategories = readData("categories.json").getAsJsonArray();
        mPromotions = readData("promotions.json").getAsJsonArray();
        for (JsonElement category : mCategories)
            if (!category.getAsJsonObject().get("parent_id").isJsonNull())
                mParentIds.put(getId(category), category.getAsJsonObject().get("parent_id").getAsLong());
        for (JsonElement cover : readData("covers.json").getAsJsonArray())
            mCovers.put(cover.getAsJsonObject().get("edition_id").getAsLong(), cover.getAsJsonObject());
        for (JsonElement edition : readData("editions.json").getAsJsonArray())
            indexEdition(edition.getAsJsonObject());
        for (JsonObject cover : mCovers.values())
            if (cover.has("page_count"))
                indexEdition(createPlainEdition(cover));
    }

    private void indexEdition(JsonObject edition) {
        mEditions.put(getId(edition), edition);
        for (JsonElement page : edition.getAsJsonArray("pages")) {
            mPages.put(getId(page), page.getAsJsonObject());
            mEditionIdOfPage.put(getId(page), getId(edition));
            for (JsonElement widget : page.getAsJsonObject().getAsJsonArray("widgets")) {
                mWidgets.put(getId(widget), widget.getAsJsonObject());
                mPageIdOfWidget.put(getId(widget), getId(page));
            }
        }
    }

    /** A cover with a page_count instead of an entry in editions.json gets plain pages in its colour (and size). */
    private static JsonObject createPlainEdition(JsonObject cover) {
        long editionId = cover.get("edition_id").getAsLong();
        JsonObject edition = new JsonObject();
        edition.addProperty("id", editionId);
        edition.addProperty("name", cover.get("title").getAsString());
        edition.addProperty("text_mode_enabled", false);
        edition.addProperty("page_width", cover.has("page_width") ? cover.get("page_width").getAsInt() : 768);
        edition.addProperty("page_height", cover.has("page_height") ? cover.get("page_height").getAsInt() : 1024);
        edition.addProperty("preview_pages", 1);
        JsonArray pages = new JsonArray();
        for (int position = 1; position <= cover.get("page_count").getAsInt(); position++) {
            JsonObject page = new JsonObject();
            page.addProperty("id", editionId * 10 + position);
            page.addProperty("position", position);
            page.addProperty("color", cover.get("color").getAsString());
            page.add("widgets", new JsonArray());
            pages.add(page);
        }
        edition.add("pages", pages);
        return edition;
    }

    /** Data files may name the server's own address as {base}. */
    private JsonElement readData(String fileName) throws IOException {
        String text = new String(Files.readAllBytes(new File(mDataDir, fileName).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", mBaseUrl));
    }

    private static long getId(JsonElement element) {
        return element.getAsJsonObject().get("id").getAsLong();
    }

    // ==================== HTTP ====================

    private void handle(HttpExchange exchange) throws IOException {
        Response response = mNextAnswers.remove(exchange.getRequestURI().getPath());
        try {
            if (response == null)
                response = route(exchange);
        } catch (RuntimeException e) {
            response = error(500, String.valueOf(e));
        }
        if (exchange.getRequestMethod().equals("GET") && response.mStatus == 200) {
            String eTag = "\"" + Integer.toHexString(Arrays.hashCode(response.mBody)) + "\"";
            exchange.getResponseHeaders().set("ETag", eTag);
            if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
                response = new Response(304, response.mType, null);
        }
        exchange.getResponseHeaders().set("Content-Type", response.mType);
        exchange.sendResponseHeaders(response.mStatus, response.mBody == null ? -1 : response.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (response.mBody != null)
                out.write(response.mBody);
        }
    }

    private Response route(HttpExchange exchange) throws IOException {
        boolean get = exchange.getRequestMethod().equals("GET");
        boolean post = exchange.getRequestMethod().equals("POST");
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject body = readBody(exchange);
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Files and images are fetched without the header: an open edition's URLs carry the token instead.
        String token = authorization == null ? query.get("token") : authorization.replaceFirst("^Token\\s+", "").trim();
        Account account = token == null ? null : mSessions.get(token);
        long id = path.length > 1 ? parseId(path[1]) : -1;
        String action = path.length > 2 ? path[2] : "";
        switch (path[0]) {
            case "":
                if (get)
                    return json(200, createProfile());
                break;
            case "accounts":
                if (post)
                    return createDeviceAccount(body);
                break;
            case "users":
                if (post && path.length == 2)
                    return handleUserRequest(path[1], token, body);
                break;
            case "editions":
                if (get && path.length == 1)
                    return json(200, createCoversPage(query, account));
                if (get && action.equals("cover") && mCovers.containsKey(id))
                    return json(200, createCover(mCovers.get(id), account));
                if (get && mEditions.containsKey(id))
                    return createEditionResponse(id, action, account, token);
                break;
            case "pages":
                if (get && mPages.containsKey(id))
                    return createPageResponse(id, action, query, account);
                break;
            case "widgets":
                if (get && action.equals("file") && mWidgets.containsKey(id))
                    return createWidgetFile(id, account);
                break;
            case "images":
                if (get && path.length == 3)
                    return createImage(path[1], parseId(path[2]), getWidth(query, 300));
                break;
            case "search":
                if (get)
                    return json(200, search(query));
                break;
            case "promotions":
                if (get)
                    return json(200, createPromotions());
                break;
            case "vouchers":
                if (post)
                    return error(422, "The voucher code is not valid.");
                break;
            case "push_tokens":
                if (post)
                    return new Response(204, JSON, null);
                break;
            case "purchases":
            case "subscriptions":
                if (account == null)
                    return error(401, "Unknown device.");
                if (post && path.length == 2 && path[1].equals("sms"))
                    return createSmsPurchase(body);
                if (get && path.length == 3 && path[1].equals("sms") && mSmsPurchases.containsKey(parseId(action)))
                    return json(200, mSmsPurchases.get(parseId(action)));
                if (post && action.equals("restore"))
                    return json(200, createUser(account, token));
                if (post && action.equals("cancel"))
                    return cancelSubscription(account, id);
                if (post && path.length == 2)
                    return error(402, "The store receipt could not be verified.");
                break;
            case "terms":
                if (get)
                    return new Response(200, "text/html; charset=utf-8",
                            "<html><body><h1>Terms</h1><p>A demo catalogue; nothing is sold.</p></body></html>"
                                    .getBytes(StandardCharsets.UTF_8));
                break;
            default:
                break;
        }
        return error(404, "Not found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
            query.merge(URLDecoder.decode(keyValue[0], "UTF-8"), value, (a, b) -> a + "," + b);
        }
        return query;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        }
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int getWidth(Map<String, String> query, int defaultWidth) {
        String width = query.get("width");
        return width == null ? defaultWidth : Math.max(8, Math.min(2048, Integer.parseInt(width)));
    }

    private static Response json(int status, JsonElement element) {
        return new Response(status, JSON, new Gson().toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private static Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return json(status, error);
    }

    private JsonObject links(String... namesAndPaths) {
        JsonObject links = new JsonObject();
        for (int i = 0; i < namesAndPaths.length; i += 2) {
            JsonObject link = new JsonObject();
            link.addProperty("href", mBaseUrl + namesAndPaths[i + 1]);
            links.add(namesAndPaths[i], link);
        }
        return links;
    }

    // ==================== profile, promotions, covers ====================

    private JsonObject createProfile() {
        JsonObject profile = mProfile.deepCopy();
        profile.addProperty("cdn_url", mBaseUrl);
        JsonArray categories = new JsonArray();
        for (JsonElement element : mCategories) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            long id = getId(category);
            category.add("_links", links("editions", "editions?categories=" + id, "image", "images/categories/" + id));
            categories.add(category);
        }
        profile.add("categories", categories);
        profile.add("_links", links("self", "", "editions", "editions", "icon", "images/icon/1",
                "vouchers", "vouchers", "push_tokens", "push_tokens", "search", "search", "promotions", "promotions"));
        return profile;
    }

    private JsonObject createPromotions() {
        JsonArray promotions = new JsonArray();
        for (JsonElement element : mPromotions) {
            JsonObject promotion = element.getAsJsonObject().deepCopy();
            promotion.addProperty("image_url", mBaseUrl + "images/promotions/" + getId(promotion));
            promotions.add(promotion);
        }
        JsonObject container = new JsonObject();
        container.add("promotions", promotions);
        return container;
    }

    /** Newest first; a cover must lie in every asked category (or below it) and in the dates asked. */
    private JsonObject createCoversPage(Map<String, String> query, Account account) {
        String categories = query.getOrDefault("categories", "");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject cover : mCovers.values()) {
            boolean isInAll = isPublishedIn(cover, query);
            for (String categoryId : categories.split(","))
                isInAll &= categoryId.isEmpty() || isCoverIn(cover, Long.parseLong(categoryId.trim()));
            if (isInAll)
                matching.add(cover);
        }
        matching.sort((a, b) -> b.get("published_at").getAsString().compareTo(a.get("published_at").getAsString()));
        int totalPages = Math.max(1, (matching.size() + COVERS_PER_PAGE - 1) / COVERS_PER_PAGE);
        int page = Math.max(1, Math.min(totalPages, Integer.parseInt(query.getOrDefault("page", "1"))));
        JsonArray covers = new JsonArray();
        int end = Math.min(matching.size(), page * COVERS_PER_PAGE);
        for (JsonObject cover : matching.subList((page - 1) * COVERS_PER_PAGE, end))
            covers.add(createCover(cover, account));
        JsonObject container = new JsonObject();
        container.addProperty("current_page", page);
        container.addProperty("total_pages", totalPages);
        container.add("covers", covers);
        // "page" goes last: the app cuts a covers URL at "?page=" before it adds a date filter
        String filter = categories.isEmpty() ? "" : "categories=" + categories + "&";
        for (String key : new String[] {"date_from", "date_to"})
            filter += query.containsKey(key) ? key + "=" + query.get(key) + "&" : "";
        String url = "editions?" + filter + "page=";
        container.add("_links", page < totalPages
                ? links("self", url + page, "next", url + (page + 1))
                : links("self", url + page));
        return container;
    }

    /** Published from date_from to date_to (yyyy-MM-dd, both included), when they are given. */
    private static boolean isPublishedIn(JsonObject cover, Map<String, String> query) {
        String published = cover.get("published_at").getAsString().substring(0, 10);
        return published.compareTo(query.getOrDefault("date_from", "")) >= 0
                && published.compareTo(query.getOrDefault("date_to", "9999")) <= 0;
    }

    private boolean isCoverIn(JsonObject cover, long categoryId) {
        for (JsonElement coverCategoryId : cover.getAsJsonArray("category_ids"))
            for (Long id = coverCategoryId.getAsLong(); id != null; id = mParentIds.get(id))
                if (id == categoryId)
                    return true;
        return false;
    }

    private JsonObject createCover(JsonObject data, Account account) {
        JsonObject cover = data.deepCopy();
        long editionId = cover.get("edition_id").getAsLong();
        cover.addProperty("is_purchased", !cover.remove("free").getAsBoolean() && hasAccess(account, editionId));
        cover.remove("page_count");
        cover.add("_links", links("self", "editions/" + editionId + "/cover", "image", "images/covers/" + editionId,
                "edition", "editions/" + editionId + "/download"));
        return cover;
    }

    // ==================== editions, pages, widgets ====================

    /** Free editions, bought ones and those under an active subscription of the account are open. */
    private boolean hasAccess(Account account, long editionId) {
        JsonObject cover = mCovers.get(editionId);
        if (cover.get("free").getAsBoolean())
            return true;
        if (account == null)
            return false;
        synchronized (account) {
            if (account.mPurchasedEditionIds.contains(editionId))
                return true;
            String now = formatDate(new Date());
            for (JsonObject subscription : account.mSubscriptions)
                if (subscription.get("valid_to").getAsString().compareTo(now) >= 0
                        && isCoveredBy(cover, subscription.get("subscription_type_id").getAsLong()))
                    return true;
        }
        return false;
    }

    /** A subscription type covers its categories (and those below them); one without categories covers all. */
    private boolean isCoveredBy(JsonObject cover, long subscriptionTypeId) {
        for (JsonElement type : mProfile.getAsJsonArray("subscription_types")) {
            if (getId(type) != subscriptionTypeId)
                continue;
            JsonArray categoryIds = type.getAsJsonObject().getAsJsonArray("category_ids");
            for (JsonElement categoryId : categoryIds)
                if (isCoverIn(cover, categoryId.getAsLong()))
                    return true;
            return categoryIds.size() == 0;
        }
        return false;
    }

    /** A page is open when its edition is, or when it is one of the edition's preview pages. */
    private boolean isPageOpen(long pageId, Account account) {
        long editionId = mEditionIdOfPage.get(pageId);
        return hasAccess(account, editionId) || mPages.get(pageId).get("position").getAsInt()
                <= mEditions.get(editionId).get("preview_pages").getAsInt();
    }

    /**
     * "download" is the edition request: its "edition" link names the full edition JSON when the
     * edition is open, else the preview, which holds only the preview pages.
     */
    private Response createEditionResponse(long editionId, String action, Account account, String token) {
        boolean isOpen = hasAccess(account, editionId);
        if (action.equals("download")) {
            JsonObject metaData = new JsonObject();
            metaData.add("is_text_mode_enabled", mEditions.get(editionId).get("text_mode_enabled"));
            JsonObject response = new JsonObject();
            response.add("meta_data", metaData);
            String editionJson = isOpen ? "/edition.json" : "/preview.json";
            response.add("_links", links("edition", "editions/" + editionId + editionJson));
            return json(200, response);
        }
        if (action.equals("edition.json") && !isOpen)
            return error(403, "Edition " + editionId + " is not purchased.");
        if (!action.equals("edition.json") && !action.equals("preview.json"))
            return error(404, action);
        JsonObject edition = mEditions.get(editionId).deepCopy();
        int previewPages = edition.remove("preview_pages").getAsInt();
        int pageCount = action.equals("edition.json") ? Integer.MAX_VALUE : previewPages;
        String fileQuery = action.equals("edition.json") && token != null ? "?token=" + token : "";
        JsonArray pages = new JsonArray();
        for (JsonElement element : edition.getAsJsonArray("pages")) {
            JsonObject page = element.getAsJsonObject();
            if (pages.size() == pageCount)
                break;
            page.addProperty("image_url", mBaseUrl + "pages/" + getId(page) + "/image" + fileQuery);
            page.addProperty("file_url", mBaseUrl + "pages/" + getId(page) + "/file" + fileQuery);
            for (JsonElement widget : page.getAsJsonArray("widgets"))
                if (widget.getAsJsonObject().has("file"))
                    widget.getAsJsonObject().addProperty("file_url", mBaseUrl + "widgets/" + getId(widget) + "/file" + fileQuery);
            pages.add(page);
        }
        edition.add("pages", pages);
        edition.addProperty("is_preview", pageCount != Integer.MAX_VALUE);
        return json(200, edition);
    }

    /** "image" is the plain PNG at a width, "file" the encrypted full-size PNG the reader shows. */
    private Response createPageResponse(long pageId, String action, Map<String, String> query, Account account)
            throws IOException {
        JsonObject page = mPages.get(pageId);
        JsonObject edition = mEditions.get(mEditionIdOfPage.get(pageId));
        int fullWidth = edition.get("page_width").getAsInt();
        int width = action.equals("file") ? fullWidth : getWidth(query, fullWidth);
        if (!action.equals("image") && !action.equals("file"))
            return error(404, action);
        if (!isPageOpen(pageId, account))
            return error(403, "Page " + pageId + " is not purchased.");
        byte[] image = drawImage(width, width * edition.get("page_height").getAsInt() / fullWidth,
                page.get("color").getAsString(), page.get("position").getAsInt());
        if (action.equals("image"))
            return new Response(200, PNG, image);
        for (int i = 0; i < image.length; i++)
            image[i] ^= PAGE_KEY[i % PAGE_KEY.length];
        return new Response(200, "application/octet-stream", image);
    }

    /**
     * A widget's file is a PNG in its own size, in its page's colour, showing the widget's place on the page;
     * a video's file too: a still that stands in for the film, which the app only hands to its player.
     */
    private Response createWidgetFile(long widgetId, Account account) throws IOException {
        JsonObject widget = mWidgets.get(widgetId);
        long pageId = mPageIdOfWidget.get(widgetId);
        if (!widget.has("file"))
            return error(404, "Widget " + widgetId + " has no file.");
        if (!isPageOpen(pageId, account))
            return error(403, "Widget " + widgetId + " is not purchased.");
        return new Response(200, PNG, drawImage(widget.get("width").getAsInt(), widget.get("height").getAsInt(),
                mPages.get(pageId).get("color").getAsString(), (int) (widgetId % 100)));
    }

    private Response createImage(String kind, long id, int width) throws IOException {
        if (kind.equals("covers") && mCovers.containsKey(id))
            return new Response(200, PNG,
                    drawImage(width, width * 4 / 3, mCovers.get(id).get("color").getAsString(), (int) id));
        for (JsonElement promotion : mPromotions)
            if (kind.equals("promotions") && getId(promotion) == id)
                return new Response(200, PNG, drawImage(width, width / 3,
                        promotion.getAsJsonObject().get("color").getAsString(), (int) id));
        if (kind.equals("categories") || kind.equals("icon"))
            return new Response(200, PNG, drawImage(width, width, "#505050", (int) id));
        return error(404, kind + " " + id);
    }

    /** One solid colour with the number in seven-segment bars (no fonts needed, headless). */
    static byte[] drawImage(int width, int height, String color, int number) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color background = Color.decode(color);
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        boolean isDark = background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114 < 128000;
        graphics.setColor(isDark ? Color.WHITE : Color.BLACK);
        String digits = String.valueOf(number);
        int size = Math.max(3, Math.min(width / (2 * digits.length() + 2), height / 3));
        int bar = Math.max(1, size / 5);
        int x = (width - digits.length() * size * 3 / 2) / 2;
        int y = (height - 2 * size) / 2;
        // segments a (top), b, c (right), d (bottom), e, f (left), g (middle) as bits 0..6
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{0, 0, size, bar}, {size - bar, 0, bar, size}, {size - bar, size, bar, size},
                {0, 2 * size - bar, size, bar}, {0, size, bar, size}, {0, 0, bar, size},
                {0, size - bar / 2, size, bar}};
        for (char digit : digits.toCharArray()) {
            for (int segment = 0; segment < 7; segment++)
                if ((segments[digit - '0'] & (1 << segment)) != 0)
                    graphics.fillRect(x + rects[segment][0], y + rects[segment][1],
                            rects[segment][2], rects[segment][3]);
            x += size * 3 / 2;
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Finds the phrase q (ignoring case) in the text widgets of the editions published in the dates asked. */
    private JsonArray search(Map<String, String> query) {
        JsonArray results = new JsonArray();
        String needle = query.getOrDefault("q", "").trim().toLowerCase();
        for (Map.Entry<Long, JsonObject> widget : mWidgets.entrySet()) {
            String text = widget.getValue().get("content").getAsString();
            long pageId = mPageIdOfWidget.get(widget.getKey());
            long editionId = mEditionIdOfPage.get(pageId);
            if (needle.isEmpty() || !widget.getValue().get("type").getAsString().equals("text")
                    || !text.toLowerCase().contains(needle) || !isPublishedIn(mCovers.get(editionId), query))
                continue;
            JsonObject result = new JsonObject();
            result.addProperty("edition_id", editionId);
            result.addProperty("page_index", mPages.get(pageId).get("position").getAsInt() - 1);
            result.addProperty("text_widget_id", widget.getKey());
            result.addProperty("article_text", text);
            results.add(result);
        }
        return results;
    }

    // ==================== accounts, subscriptions, SMS purchases ====================

    /** One device account per device_id: asking again answers the same token and its current user. */
    private synchronized Response createDeviceAccount(JsonObject body) {
        String deviceId = body.has("device_id") ? body.get("device_id").getAsString() : UUID.randomUUID().toString();
        String token = mTokensOfDevices.computeIfAbsent(deviceId, id -> UUID.randomUUID().toString());
        if (!mDeviceAccounts.containsKey(token)) {
            mDeviceAccounts.put(token, new Account());
            mSessions.put(token, mDeviceAccounts.get(token));
        }
        return json(201, createUser(mSessions.get(token), token));
    }

    /** Register and login sign the device's token in to a user; logout signs it back to the device account. */
    private synchronized Response handleUserRequest(String action, String token, JsonObject body) {
        if (token == null || !mDeviceAccounts.containsKey(token))
            return error(401, "Unknown device.");
        String email = body.has("email") ? body.get("email").getAsString().trim().toLowerCase() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        Account account;
        switch (action) {
            case "register":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty())
                    return error(422, "An email address and a password are needed.");
                if (mUsersByEmail.containsKey(email))
                    return error(409, "This email address is already registered.");
                account = new Account();
                account.mEmail = email;
                account.mPassword = password;
                mUsersByEmail.put(email, account);
                mSessions.put(token, account);
                return json(201, createUser(account, token));
            case "login":
                account = mUsersByEmail.get(email);
                if (account == null || !account.mPassword.equals(password))
                    return error(401, "The email address or the password is wrong.");
                mSessions.put(token, account);
                return json(200, createUser(account, token));
            case "logout":
                mSessions.put(token, mDeviceAccounts.get(token));
                return json(200, createUser(mDeviceAccounts.get(token), token));
            default:
                return error(404, action);
        }
    }

    private JsonObject createUser(Account account, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("email", account.mEmail);
        user.addProperty("auth_token", token);
        JsonArray subscriptions = new JsonArray();
        synchronized (account) {
            account.mSubscriptions.forEach(subscriptions::add);
        }
        user.add("subscriptions", subscriptions);
        return user;
    }

    private Response cancelSubscription(Account account, long subscriptionId) {
        synchronized (account) {
            for (JsonObject subscription : account.mSubscriptions) {
                if (getId(subscription) == subscriptionId) {
                    subscription.addProperty("is_cancelled", true);
                    return json(200, subscription);
                }
            }
        }
        return error(404, "Subscription " + subscriptionId);
    }

    /** An SMS purchase is recorded as pending; nothing marks it paid. */
    private Response createSmsPurchase(JsonObject body) {
        long editionId = body.has("edition_id") ? body.get("edition_id").getAsLong() : -1;
        if (!mCovers.containsKey(editionId))
            return error(422, "Unknown edition " + editionId);
        long id = mNextId.getAndIncrement();
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", id);
        purchase.addProperty("edition_id", editionId);
        purchase.addProperty("tan", 100000 + id * 7919 % 900000);
        purchase.addProperty("shortnumber", 80888);
        purchase.addProperty("status", "pending");
        purchase.add("_links", links("self", "purchases/sms/" + id));
        mSmsPurchases.put(id, purchase);
        return json(201, purchase);
    }

    private static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
