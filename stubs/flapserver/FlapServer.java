/*
 * Answers one request at a time, since handle is synchronized, from JSON read out of data/ at
 * construction and then changed only in memory. Static files and usage batches are answered before
 * the parameters are parsed, which must come first, since params reads the whole request body and
 * a usage batch is kept as the raw body; ad paths come next. The first switch answers the paths
 * open to anyone, and refuses any other path with 403 and error 1100 when userid names no user.
 * The second switch handles signed-in paths and gives 404 for unknown ones, and any
 * RuntimeException becomes a 500 reply carrying its text.
 */
package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server ("flap"), which can't be had: a small HTTP server on
 * 127.0.0.1. It serves the watched files it ships in data/ (config, strings, lists), signs users
 * in from data/users.json, and keeps each user's sections and favourites, the items' activity,
 * the short links it knows, and the usage batches it was sent.
 */
public final class FlapServer {
    private final HttpServer server;
    private final long started = System.currentTimeMillis() / 1000 * 1000;
    private final Map<String, JsonObject> usersByEmail = new HashMap<>();
    private final Map<String, JsonObject> usersById = new HashMap<>();
    private final Map<String, JsonObject> sectionCatalog = new HashMap<>();
    /** The sections users added that the catalog lacks, by remote id. */
    private final Map<String, JsonObject> addedSections = new HashMap<>();
    private final Map<String, Integer> favoritesVersion = new HashMap<>();
    private final JsonObject activity;
    private final JsonObject shortLinks;
    private final JsonObject feeds;
    private final JsonArray boards;
    private final JsonObject contentGuide;
    private final JsonObject contributors;
    /** Invites to contribute handed out: token to magazine target. */
    private final Map<String, String> issuedInvites = new HashMap<>();
    /** The invites to contribute of data/invites.json, by token: each names its magazine. */
    private final JsonObject invites;
    /** Each user's notifications by user id, newest first, each marked unread until listed. */
    private final JsonObject notifications;
    /** The ad server's side: each section's ads by bar index, and the advertisers' brand-safety keys. */
    private final JsonObject ads;
    /** What the ad server was told, in order: "metric:", "impression:", "click:" and "track:" with its value. */
    public final List<String> adEvents = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int boardsMade;
    /** Items a page of updateFeed carries. */
    private static final int PAGE_SIZE = 3;
    private final int maxFavorites;
    /** The usage batches received, as sent (deflated form bodies). */
    public final List<byte[]> usageBatches = new ArrayList<>();
    /** The pages each user saved to read later, by user id, each as its service and url. */
    public final Map<String, List<String>> readLater = new HashMap<>();
    /** The push tokens registered and not unregistered, each as "userid token", in order. */
    public final List<String> notificationTokens = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The ids of the users whose sessions were ended, in order. */
    public final List<String> loggedOut = new ArrayList<>();
    /** Each service's lists of sections by service, or service/folder for a folder's page. */
    private final JsonObject serviceLists;

    private FlapServer(int port) throws IOException {
        for (JsonElement user : parse("users.json").getAsJsonArray()) {
            usersByEmail.put(user.getAsJsonObject().get("email").getAsString(), user.getAsJsonObject());
            usersById.put(user.getAsJsonObject().get("userid").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement section : parse("sections.json").getAsJsonArray()) {
            sectionCatalog.put(section.getAsJsonObject().get("remoteid").getAsString(), section.getAsJsonObject());
        }
        activity = parse("activity.json").getAsJsonObject();
        shortLinks = parse("shortlinks.json").getAsJsonObject();
        feeds = parse("feeds.json").getAsJsonObject();
        boards = parse("boards.json").getAsJsonArray();
        contentGuide = parse("contentGuide.json").getAsJsonObject();
        contributors = parse("contributors.json").getAsJsonObject();
        invites = parse("invites.json").getAsJsonObject();
        notifications = parse("notifications.json").getAsJsonObject();
        serviceLists = parse("serviceLists.json").getAsJsonObject();
        ads = parse("ads.json").getAsJsonObject();
        maxFavorites = parse("config.json").getAsJsonObject().get("MaxFavoritesCount").getAsInt();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on port, or on a free port when port is 0.
     */
    public static FlapServer start(int port) throws IOException {
        return new FlapServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FlapServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("flap server at " + server.baseUrl());
    }

    private static byte[] data(String name) throws IOException {
        try (InputStream in = FlapServer.class.getResourceAsStream("data/" + name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static JsonElement parse(String name) throws IOException {
        return new JsonParser().parse(new String(data(name), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Query and form parameters together, each name with all its values. */
    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (part.isEmpty()) continue;
            String[] pair = part.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(pair[0], "UTF-8"), k -> new ArrayList<>())
                    .add(pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/v1/static/")) {
                serveStatic(exchange, path.substring("/v1/static/".length()));
                return;
            }
            if (path.equals("/v1/usage")) {
                usageBatches.add(readAll(exchange.getRequestBody()));
                send(exchange, 200, new JsonObject());
                return;
            }
            Map<String, List<String>> params = params(exchange);
            if (path.startsWith("/ads/")) {
                handleAds(exchange, path.substring("/ads/".length()), params);
                return;
            }
            JsonObject user = usersById.get(param(params, "userid"));
            switch (path) {
                case "/v1/flipboard/login":
                    send(exchange, 200, login(param(params, "email"), param(params, "password")));
                    return;
                case "/v1/flipboard/createAccount":
                    send(exchange, 200, createAccount(param(params, "email"), param(params, "password"), param(params, "realName")));
                    return;
                case "/v1/flipboard/lengthenURL":
                    JsonElement url = shortLinks.get(param(params, "url"));
                    JsonObject lengthened = reply(url != null);
                    if (url != null) {
                        JsonObject result = new JsonObject();
                        result.add("url", url);
                        lengthened.add("result", result);
                    }
                    send(exchange, 200, lengthened);
                    return;
                case "/v1/users/updateFeed":
                    sendFeed(exchange, param(params, "sections"), param(params, "pageKey"), user);
                    return;
                case "/v1/social/activity":
                    send(exchange, 200, activity(params.getOrDefault("oid", new ArrayList<>())));
                    return;
                case "/v1/curator/contentGuide":
                    JsonObject guide = reply(true);
                    // Without a section, the guide of the edition: the stand-in has one for every edition.
                    JsonObject sectionGuide = contentGuide.getAsJsonObject(params.containsKey("sectionid") ? param(params, "sectionid") : "edition");
                    guide.add("groups", sectionGuide != null ? sectionGuide.get("groups") : new JsonArray());
                    send(exchange, 200, guide);
                    return;
                case "/v1/curator/magazineContributors":
                    JsonObject people = reply(true);
                    JsonElement list = contributors.get(String.valueOf(param(params, "sectionid")));
                    people.add("contributors", list != null ? list : new JsonArray());
                    send(exchange, 200, people);
                    return;
                case "/v1/social/sectionSearch":
                    send(exchange, 200, search(String.valueOf(param(params, "q"))));
                    return;
                case "/v1/social/search":
                    send(exchange, 200, ofType(searchAll(String.valueOf(param(params, "q")).toLowerCase(), param(params, "categories")), param(params, "type")));
                    return;
                case "/v1/social/comments":
                    send(exchange, 200, comments(String.valueOf(param(params, "oid")), param(params, "pageKey")));
                    return;
                case "/v1/curator/customizeBoard":
                    send(exchange, 200, customizeBoard(param(params, "rootTopicId")));
                    return;
                case "/v1/content/relatedStories":
                    JsonObject related = feeds.getAsJsonObject(param(params, "sectionid"));
                    if (related == null) {
                        send(exchange, 404, reply(false));
                        return;
                    }
                    JsonObject stories = new JsonObject();
                    stories.addProperty("type", "group");
                    stories.add("title", related.getAsJsonObject("section").get("title"));
                    stories.add("items", related.get("items"));
                    send(exchange, 200, stories);
                    return;
                case "/v1/flipboard/registerNotificationToken":
                    if (user != null) notificationTokens.add(param(params, "userid") + " " + param(params, "token"));
                    send(exchange, user != null ? 200 : 403, reply(user != null));
                    return;
                case "/v1/flipboard/unregisterNotificationToken":
                    notificationTokens.remove(param(params, "userid") + " " + param(params, "token"));
                    send(exchange, 200, reply(true));
                    return;
                case "/v1/flipboard/convertToken":
                    // A news-stream app's token names a user of the stand-in; each conversion starts new session ids.
                    JsonObject converted = failure(1101, "unknown token");
                    for (JsonObject known : usersById.values()) {
                        if (known.has("newsStreamToken") && known.get("newsStreamToken").getAsString().equals(param(params, "token"))) {
                            converted = reply(true);
                            converted.add("userid", known.get("userid"));
                            converted.addProperty("udid", java.util.UUID.randomUUID().toString());
                            converted.addProperty("tuuid", java.util.UUID.randomUUID().toString());
                        }
                    }
                    send(exchange, 200, converted);
                    return;
                case "/v1/users/services":
                    // A signed-out user gets a new account, which the service's account then joins.
                    if (user == null) user = newUser();
                    sendLoginPage(exchange, param(params, "loginService"), user.get("userid").getAsString(), param(params, "udid"));
                    return;
                default:
                    if (user == null) {
                        JsonObject denied = reply(false);
                        denied.addProperty("errorcode", 1100);
                        denied.addProperty("errormessage", "not signed in");
                        send(exchange, 403, denied);
                        return;
                    }
            }
            switch (path) {
                case "/v1/social/sections":
                    JsonObject sections = reply(true);
                    sections.add("sections", lookUp(user.getAsJsonArray("sections")));
                    sections.addProperty("unreadNotificationCount", unreadNotifications(user));
                    send(exchange, 200, sections);
                    return;
                case "/v1/social/notifications":
                    JsonObject listed = reply(true);
                    listed.add("items", notificationsOf(user).deepCopy());
                    for (JsonElement notification : notificationsOf(user)) {
                        notification.getAsJsonObject().addProperty("unread", false);
                    }
                    send(exchange, 200, listed);
                    return;
                case "/v1/social/favorites":
                    send(exchange, 200, favorites(user));
                    return;
                case "/v1/social/favorites/add":
                    send(exchange, 200, addFavorites(user, params.getOrDefault("sectionid", new ArrayList<>())));
                    return;
                case "/v1/social/favorites/remove":
                    JsonArray kept = new JsonArray();
                    for (JsonElement id : user.getAsJsonArray("favorites")) {
                        if (!params.getOrDefault("sectionid", new ArrayList<>()).contains(id.getAsString())) kept.add(id);
                    }
                    changeFavorites(user, kept);
                    send(exchange, 200, reply(true));
                    return;
                case "/v1/social/favorites/move":
                    JsonArray favorites = user.getAsJsonArray("favorites");
                    JsonElement moved = favorites.remove(Integer.parseInt(param(params, "from")));
                    List<JsonElement> order = new ArrayList<>();
                    favorites.forEach(order::add);
                    order.add(Integer.parseInt(param(params, "to")), moved);
                    JsonArray reordered = new JsonArray();
                    order.forEach(reordered::add);
                    changeFavorites(user, reordered);
                    send(exchange, 200, favorites(user));
                    return;
                case "/v1/curator/boards":
                    JsonObject userBoards = reply(true);
                    JsonArray results = new JsonArray();
                    for (JsonElement board : boards) {
                        String boardIds = param(params, "boardIds");
                        if (isOwnBoard(user, board.getAsJsonObject(), boardIds)) results.add(board);
                    }
                    userBoards.add("results", results);
                    send(exchange, 200, userBoards);
                    return;
                case "/v1/curator/updateBoard":
                    // A board is named by boardId or sectionid; magazines are added as sections.
                    List<String> added = new ArrayList<>(params.getOrDefault("addSection", new ArrayList<>()));
                    added.addAll(params.getOrDefault("addMagazine", new ArrayList<>()));
                    send(exchange, 200, updateBoard(user, param(params, params.containsKey("boardId") ? "boardId" : "sectionid"),
                            added, params.getOrDefault("removeSection", new ArrayList<>())));
                    return;
                case "/v1/curator/magazineInvite":
                    String target = param(params, "target");
                    JsonObject invite = reply(ownMagazine(user, target) != null);
                    if (ownMagazine(user, target) != null) {
                        String token = Integer.toHexString((target + issuedInvites.size()).hashCode());
                        issuedInvites.put(token, target);
                        invite.addProperty("result", "https://invite.newsreader.example/" + token);
                    }
                    send(exchange, 200, invite);
                    return;
                case "/v1/curator/destroyMagazine":
                    JsonObject magazine = ownMagazine(user, param(params, "target"));
                    if (magazine != null) {
                        user.getAsJsonArray("magazines").remove(magazine);
                        user.getAsJsonArray("sections").remove(magazine.get("remoteid"));
                        user.getAsJsonArray("favorites").remove(magazine.get("remoteid"));
                    }
                    send(exchange, 200, reply(magazine != null));
                    return;
                case "/v1/social/reply":
                    send(exchange, 200, reply(user, String.valueOf(param(params, "oid")), String.valueOf(param(params, "text")), param(params, "link")));
                    return;
                case "/v1/social/flip":
                    send(exchange, 200, flip(user, param(params, "target"), param(params, "url"), param(params, "title")));
                    return;
                case "/v1/social/like":
                case "/v1/social/unlike":
                    send(exchange, 200, addActivity(user, param(params, "service"), param(params, "oid"), "like", path.endsWith("/like")));
                    return;
                case "/v1/social/share":
                    send(exchange, 200, addActivity(user, param(params, "service"), param(params, "oid"), "share", true));
                    return;
                case "/v1/social/readLater":
                    send(exchange, 200, saveForLater(user, param(params, "service"), param(params, "url")));
                    return;
                case "/v1/curator/removeFromMagazine":
                    send(exchange, 200, removeFromMagazine(user, param(params, "sectionid"), param(params, "oid")));
                    return;
                case "/v1/social/flagItem":
                    if (!user.has("flagged")) user.add("flagged", new JsonArray());
                    user.getAsJsonArray("flagged").add(param(params, "oid"));
                    send(exchange, 200, reply(true));
                    return;
                case "/v1/social/acceptContributorInvite":
                    JsonObject accepted = acceptInvite(user, param(params, "target"), param(params, "token"));
                    send(exchange, accepted.get("success").getAsBoolean() ? 200 : 400, accepted);
                    return;
                case "/v1/curator/createBoard":
                    send(exchange, 200, createBoard(user, param(params, "title"), param(params, "rootTopicId"),
                            params.getOrDefault("sections", new ArrayList<>())));
                    return;
                case "/v1/curator/destroyBoard":
                    send(exchange, 200, destroyBoard(user, param(params, "boardId")));
                    return;
                case "/v1/flipboard/updateAccountProfile":
                    send(exchange, 200, updateProfile(user, params));
                    return;
                case "/v1/flipboard/updateUserProfilePrivacy":
                    account(user, "flipboard").addProperty("privateProfile", Boolean.parseBoolean(param(params, "privateProfile")));
                    JsonObject privacy = userInfo(user);
                    privacy.add("privateProfile", account(user, "flipboard").get("privateProfile"));
                    send(exchange, 200, privacy);
                    return;
                case "/v1/flipboard/changePassword":
                    send(exchange, 200, changePassword(user, param(params, "oldPassword"), param(params, "newPassword")));
                    return;
                case "/v1/flipboard/logout":
                    loggedOut.add(user.get("userid").getAsString());
                    send(exchange, 200, reply(true));
                    return;
                case "/v1/users/logoutService":
                    JsonObject removed = account(user, String.valueOf(param(params, "service")));
                    if (removed != null) user.getAsJsonArray("myServices").remove(removed);
                    send(exchange, 200, reply(removed != null));
                    return;
                case "/v1/social/getMyLists":
                    send(exchange, 200, serviceList(user, String.valueOf(param(params, "service")), param(params, "folder")));
                    return;
                case "/v1/users/servicesLogin":
                    JsonObject webLogin = loginService(user, param(params, "service"), param(params, "username"), param(params, "password"));
                    exchange.getResponseHeaders().set("Location", "flipboard://yoyo?json="
                            + java.net.URLEncoder.encode(webLogin.toString(), "UTF-8"));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                case "/v1/users/nativeLogin":
                    send(exchange, 200, loginService(user, param(params, "service"), param(params, "username"), param(params, "password")));
                    return;
                case "/v1/users/loginServiceWithToken":
                    String token = param(params, "access_token");
                    send(exchange, 200, token == null || token.isEmpty() ? failure(1101, "no token")
                            : loginService(user, param(params, "service"), param(params, "service") + "-" + token.hashCode(), null));
                    return;
                case "/v1/social/sections/add":
                    JsonArray following = user.getAsJsonArray("sections");
                    for (String id : params.getOrDefault("sectionid", new ArrayList<>())) {
                        if (!following.contains(new com.google.gson.JsonPrimitive(id))) following.add(id);
                        // a section the catalog lacks is kept as the app named it
                        if (!sectionCatalog.containsKey(id)) addedSections.computeIfAbsent(id, k -> new JsonObject()).addProperty("remoteid", id);
                    }
                    send(exchange, 200, reply(true));
                    return;
                case "/v1/curator/removeContributor":
                    send(exchange, 200, removeContributor(user, param(params, "target"), param(params, "contributorid")));
                    return;
                case "/v1/social/magazineCommentary":
                    send(exchange, 200, magazineCommentary(user, param(params, "target"), param(params, "type")));
                    return;
                case "/v1/social/communities":
                    JsonObject groups = reply(true);
                    JsonArray communities = new JsonArray();
                    for (JsonElement joined : communitiesOf(user)) {
                        JsonObject community = new JsonObject();
                        community.add("magazineTarget", joined);
                        community.add("joinTarget", joined);
                        communities.add(community);
                    }
                    groups.add("communities", communities);
                    send(exchange, 200, groups);
                    return;
                case "/v1/social/joinCommunityGroup":
                    String joining = param(params, "target");
                    boolean joinable = joining != null && isCommunity(joining);
                    if (joinable && !communitiesOf(user).contains(new com.google.gson.JsonPrimitive(joining))) communitiesOf(user).add(joining);
                    send(exchange, joinable ? 200 : 400, reply(joinable));
                    return;
                case "/v1/social/leaveCommunityGroup":
                    boolean left = communitiesOf(user).remove(new com.google.gson.JsonPrimitive(String.valueOf(param(params, "target"))));
                    send(exchange, left ? 200 : 400, reply(left));
                    return;
                case "/v1/flipboard/updateEmail":
                    // An address must look like one and belong to no other user.
                    JsonObject emailOwner = usersByEmail.get(param(params, "email"));
                    if (!String.valueOf(param(params, "email")).contains("@") || (emailOwner != null && emailOwner != user)) {
                        JsonObject refused = reply(false);
                        refused.addProperty("displaymessage", emailOwner != null ? "another account has this email" : "enter a valid email address");
                        send(exchange, 200, refused);
                        return;
                    }
                    user.addProperty("email", param(params, "email"));
                    account(user, "flipboard").addProperty("email", param(params, "email"));
                    JsonObject updated = reply(true);
                    updated.addProperty("result", param(params, "email"));
                    send(exchange, 200, updated);
                    return;
                case "/v1/flipboard/userInfo":
                    send(exchange, 200, userInfo(user));
                    return;
                case "/v1/social/suggestedUsers":
                    send(exchange, 200, suggestedUsers(param(params, "uid"), param(params, "listType"), param(params, "serviceId"),
                            params.getOrDefault("email", new ArrayList<>())));
                    return;
                default:
                    send(exchange, 404, reply(false));
            }
        } catch (RuntimeException e) {
            JsonObject failed = reply(false);
            failed.addProperty("errormessage", e.toString());
            send(exchange, 500, failed);
        }
    }

    private void serveStatic(HttpExchange exchange, String name) throws IOException {
        byte[] body = data(name);
        if (body == null) {
            send(exchange, 404, reply(false));
            return;
        }
        String lastModified = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochMilli(started).atZone(java.time.ZoneOffset.UTC));
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, body);
    }

    /**
     * A page of a section's items, a JSON object a line, then a line of type "metadata" with the
     * section and the key of the next page (none after the last page).
     */
    private void sendFeed(HttpExchange exchange, String sectionId, String pageKey, JsonObject user) throws IOException {
        JsonObject feed = sectionId == null ? null : feeds.getAsJsonObject(sectionId);
        if (feed == null && sectionId != null) {
            feed = boardFeed(sectionId);
        }
        if (feed == null && sectionId != null && profile(sectionId) != null) {
            // A user's profile that data/feeds.json has no feed for: the profile, with no items.
            feed = new JsonObject();
            feed.add("section", profile(sectionId));
            feed.add("items", new JsonArray());
        }
        if (feed == null) {
            send(exchange, 404, reply(false));
            return;
        }
        JsonArray items = new JsonArray();
        for (JsonElement item : feed.getAsJsonArray("items")) {
            // The items the user reported are hidden from the user.
            if (user == null || !user.has("flagged") || !user.getAsJsonArray("flagged").contains(item.getAsJsonObject().get("id"))) items.add(item);
        }
        int start = pageKey == null ? 0 : Integer.parseInt(pageKey);
        StringBuilder body = new StringBuilder();
        for (int i = start; i < Math.min(items.size(), start + PAGE_SIZE); i++) {
            body.append(items.get(i)).append('\n');
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("type", "metadata");
        metadata.add("section", sectionFor(feed.get("section").getAsJsonObject(), sectionId, user));
        if (feed.has("sidebarGroups")) metadata.add("sidebarGroups", feed.get("sidebarGroups"));
        if (start + PAGE_SIZE < items.size()) {
            metadata.addProperty("pageKey", String.valueOf(start + PAGE_SIZE));
        }
        body.append(metadata).append('\n');
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The section of a feed's metadata as user sees it: a magazine with its contributors (the owner
     * aside), a community group with whether user is a member.
     */
    private JsonObject sectionFor(JsonObject section, String sectionId, JsonObject user) {
        JsonObject seen = section.deepCopy();
        if (contributors.has(sectionId)) {
            JsonArray people = new JsonArray();
            for (JsonElement person : contributors.getAsJsonArray(sectionId)) {
                if (person.getAsJsonObject().get("type").getAsString().equals("contributor")) people.add(person);
            }
            seen.add("contributors", people);
        }
        if (seen.has("joinTarget")) {
            seen.addProperty("isMember", user != null && communitiesOf(user).contains(seen.get("joinTarget")));
        }
        return seen;
    }

    /** The join targets of the community groups user is a member of. */
    private static JsonArray communitiesOf(JsonObject user) {
        if (!user.has("communities")) user.add("communities", new JsonArray());
        return user.getAsJsonArray("communities");
    }

    /** Whether joinTarget joins one of the catalog's community groups. */
    private boolean isCommunity(String joinTarget) {
        for (JsonObject section : sectionCatalog.values()) {
            if (section.has("joinTarget") && section.get("joinTarget").getAsString().equals(joinTarget)) return true;
        }
        return false;
    }

    /** The remote id of the magazine whose target is magazineTarget, among the catalog's and all users' magazines; null when none. */
    private String magazineId(String magazineTarget) {
        for (JsonObject section : sectionCatalog.values()) {
            JsonElement target = section.get("magazineTarget");
            if (target != null && target.getAsString().equals(magazineTarget)) return section.get("remoteid").getAsString();
        }
        for (JsonObject owner : usersById.values()) {
            if (!owner.has("magazines")) continue;
            for (JsonElement magazine : owner.getAsJsonArray("magazines")) {
                JsonElement target = magazine.getAsJsonObject().get("magazineTarget");
                if (target != null && target.getAsString().equals(magazineTarget)) return magazine.getAsJsonObject().get("remoteid").getAsString();
            }
        }
        return null;
    }

    /** Takes the user contributorId off the contributors of user's own magazine magazineTarget. */
    private JsonObject removeContributor(JsonObject user, String magazineTarget, String contributorId) {
        JsonObject magazine = ownMagazine(user, magazineTarget);
        JsonArray people = magazine == null ? null : contributors.getAsJsonArray(magazine.get("remoteid").getAsString());
        if (people != null) {
            for (int i = 0; i < people.size(); i++) {
                JsonObject person = people.get(i).getAsJsonObject();
                if (person.get("type").getAsString().equals("contributor") && person.get("userid").getAsString().equals(contributorId)) {
                    people.remove(i);
                    return reply(true);
                }
            }
        }
        return failure(0, "no such contributor");
    }

    /**
     * A commentary posted on the magazine magazineTarget; one of type "join" makes user a
     * contributor of it, and the magazine one of user's sections.
     */
    private JsonObject magazineCommentary(JsonObject user, String magazineTarget, String type) {
        String remoteId = magazineId(magazineTarget);
        if (remoteId == null) return failure(0, "no such magazine");
        if ("join".equals(type)) {
            if (!contributors.has(remoteId)) contributors.add(remoteId, new JsonArray());
            JsonObject account = account(user, "flipboard");
            JsonObject contributor = new JsonObject();
            contributor.addProperty("type", "contributor");
            contributor.add("userid", user.get("userid"));
            contributor.addProperty("service", "flipboard");
            if (account != null) {
                contributor.add("authorDisplayName", account.get("name"));
                contributor.add("authorUsername", account.get("screenname"));
            }
            contributors.getAsJsonArray(remoteId).add(contributor);
            JsonArray sections = user.getAsJsonArray("sections");
            if (!sections.contains(new com.google.gson.JsonPrimitive(remoteId))) sections.add(remoteId);
        }
        return reply(true);
    }

    private JsonObject login(String email, String password) {
        JsonObject user = usersByEmail.get(email);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            JsonObject failed = reply(false);
            failed.addProperty("errorcode", 1102);
            failed.addProperty("errormessage", "wrong email or password");
            return failed;
        }
        if (user.get("disabled").getAsBoolean()) {
            JsonObject failed = reply(false);
            failed.addProperty("errorcode", 1107);
            failed.addProperty("errorsubcode", 3111);
            failed.addProperty("errormessage", "account disabled");
            return failed;
        }
        JsonObject info = userInfo(user);
        info.addProperty("hasToc", true);
        return info;
    }

    /** The user and its services and magazines, as a successful reply. */
    private static JsonObject userInfo(JsonObject user) {
        JsonObject info = reply(true);
        info.add("userid", user.get("userid"));
        info.add("myServices", user.get("myServices"));
        info.add("myReadLaterServices", user.get("myReadLaterServices"));
        info.add("magazines", user.get("magazines"));
        return info;
    }

    /**
     * Puts the page at url first in the feed of magazine target, which must be one of the user's.
     */
    private JsonObject flip(JsonObject user, String target, String url, String title) {
        boolean own = false;
        for (JsonElement magazine : user.getAsJsonArray("magazines")) {
            own |= magazine.getAsJsonObject().get("remoteid").getAsString().equals(target);
        }
        if (!own || url == null) {
            return reply(false);
        }
        JsonObject feed = feeds.getAsJsonObject(target);
        if (feed == null) {
            feed = new JsonObject();
            feed.add("section", sectionCatalog.get(target));
            feed.add("items", new JsonArray());
            feeds.add(target, feed);
        }
        JsonArray items = feed.getAsJsonArray("items");
        JsonObject item = new JsonObject();
        item.addProperty("id", "flip-" + target + "-" + items.size());
        item.addProperty("type", "post");
        item.addProperty("service", "flipboard");
        item.addProperty("title", title != null ? title : url);
        item.addProperty("sourceURL", url);
        item.add("authorDisplayName", user.getAsJsonArray("myServices").get(0).getAsJsonObject().get("name"));
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        JsonArray flipped = new JsonArray();
        flipped.add(item);
        flipped.addAll(items);
        feed.add("items", flipped);
        JsonObject result = reply(true);
        result.add("result", item.get("id"));
        return result;
    }

    /**
     * Adds the user's like or share of item oid on service to the item's activity, or takes the
     * like back; the user needs an account with service.
     */
    private JsonObject addActivity(JsonObject user, String service, String oid, String type, boolean add) {
        JsonObject account = service == null ? null : account(user, service);
        if (account == null || oid == null) return failure(1100, "no " + service + " account");
        if (!activity.has(oid)) activity.add(oid, new JsonObject());
        JsonObject itemActivity = activity.getAsJsonObject(oid);
        if (!itemActivity.has("commentary")) itemActivity.add("commentary", new JsonArray());
        JsonArray commentary = itemActivity.getAsJsonArray("commentary");
        for (int i = commentary.size() - 1; i >= 0; i--) {
            JsonObject each = commentary.get(i).getAsJsonObject();
            if (type.equals("like") && type.equals(each.get("type").getAsString()) && service.equals(each.get("service").getAsString())
                    && each.get("userid").equals(user.get("userid"))) commentary.remove(i);
        }
        if (add) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("service", service);
            entry.add("userid", user.get("userid"));
            commentary.add(entry);
        }
        return reply(true);
    }

    /** Saves url for the user with service, one of the user's read-later services. */
    private JsonObject saveForLater(JsonObject user, String service, String url) {
        boolean known = false;
        if (user.has("myReadLaterServices")) {
            for (JsonElement account : user.getAsJsonArray("myReadLaterServices")) {
                known |= account.getAsJsonObject().get("service").getAsString().equals(service);
            }
        }
        if (!known || url == null) return failure(1100, "no " + service + " account");
        readLater.computeIfAbsent(user.get("userid").getAsString(), k -> new ArrayList<>()).add(service + " " + url);
        return reply(true);
    }

    /** Takes item oid out of the feed of magazine magazineId, which must be one of the user's. */
    private JsonObject removeFromMagazine(JsonObject user, String magazineId, String oid) {
        boolean own = false;
        for (JsonElement magazine : user.getAsJsonArray("magazines")) {
            own |= magazine.getAsJsonObject().get("remoteid").getAsString().equals(magazineId);
        }
        JsonObject feed = own ? feeds.getAsJsonObject(magazineId) : null;
        if (feed == null) return failure(1100, "not your magazine");
        JsonArray items = feed.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAsJsonObject().get("id").getAsString().equals(oid)) {
                items.remove(i);
                return reply(true);
            }
        }
        return failure(0, "no such item");
    }

    private static JsonObject failure(int code, String message) {
        JsonObject failed = reply(false);
        failed.addProperty("errorcode", code);
        failed.addProperty("errormessage", message);
        return failed;
    }

    /** The user's account with service, or null. */
    private static JsonObject account(JsonObject user, String service) {
        if (!user.has("myServices")) return null;
        for (JsonElement account : user.getAsJsonArray("myServices")) {
            if (service.equals(account.getAsJsonObject().get("service").getAsString())) return account.getAsJsonObject();
        }
        return null;
    }

    /**
     * A new user with an account of the app's own; the email must be new and the password at
     * least 6 characters.
     */
    private JsonObject createAccount(String email, String password, String realName) {
        if (email == null || !email.contains("@")) return failure(1105, "enter a valid email address");
        if (usersByEmail.containsKey(email)) return failure(1104, "an account with this email already exists");
        if (password == null || password.length() < 6) return failure(1106, "the password must have at least 6 characters");
        JsonObject user = newUser();
        JsonObject account = new JsonObject();
        account.addProperty("service", "flipboard");
        account.add("userid", user.get("userid"));
        account.addProperty("screenname", email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "_"));
        account.addProperty("name", realName);
        account.addProperty("email", email);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.getAsJsonArray("myServices").add(account);
        usersByEmail.put(email, user);
        JsonObject info = userInfo(user);
        info.addProperty("hasToc", false);
        return info;
    }

    /** A new user with no accounts, kept by its new id; it has no email or password until given one. */
    private JsonObject newUser() {
        String userid = String.valueOf(1001 + usersById.size());
        while (usersById.containsKey(userid)) userid = String.valueOf(Integer.parseInt(userid) + 1);
        JsonObject user = new JsonObject();
        user.addProperty("email", "");
        user.addProperty("password", "");
        user.addProperty("userid", userid);
        user.add("myServices", new JsonArray());
        user.add("magazines", new JsonArray());
        user.add("sections", new JsonArray());
        user.add("favorites", new JsonArray());
        user.addProperty("disabled", false);
        usersById.put(userid, user);
        return user;
    }

    /** Changes the profile of the user's own account; a user name taken by another user is refused. */
    private JsonObject updateProfile(JsonObject user, Map<String, List<String>> params) {
        JsonObject account = account(user, "flipboard");
        if (account == null) return failure(1100, "no account");
        String username = param(params, "username");
        for (JsonObject other : usersById.values()) {
            JsonObject otherAccount = account(other, "flipboard");
            if (other != user && otherAccount != null && username != null && username.equals(otherAccount.get("screenname").getAsString())) {
                return failure(0, "the username " + username + " is taken");
            }
        }
        if (username != null) account.addProperty("screenname", username);
        if (param(params, "realName") != null) account.addProperty("name", param(params, "realName"));
        if (param(params, "description") != null) account.addProperty("description", param(params, "description"));
        if (param(params, "imageURL") != null) account.addProperty("profileImageUrl", param(params, "imageURL"));
        return userInfo(user);
    }

    private static JsonObject changePassword(JsonObject user, String oldPassword, String newPassword) {
        if (oldPassword == null || !oldPassword.equals(user.get("password").getAsString())) {
            return failure(1102, "the current password is not correct");
        }
        if (newPassword == null || newPassword.length() < 6) return failure(1106, "the password must have at least 6 characters");
        user.addProperty("password", newPassword);
        return reply(true);
    }

    /**
     * Adds service's account to the user; the services of data/services.json take any user name
     * and password.
     */
    private JsonObject loginService(JsonObject user, String service, String username, String password) throws IOException {
        JsonObject config = null;
        for (JsonElement each : parse("services.json").getAsJsonObject().getAsJsonArray("services")) {
            if (each.getAsJsonObject().get("id").getAsString().equals(service)) config = each.getAsJsonObject();
        }
        if (config == null || service.equals("flipboard")) return failure(1108, "unknown service " + service);
        if (username == null || username.isEmpty()) return failure(1102, "enter your user name");
        if (!user.has("myServices")) user.add("myServices", new JsonArray());
        JsonObject account = account(user, service);
        if (account == null) {
            account = new JsonObject();
            user.getAsJsonArray("myServices").add(account);
        }
        account.addProperty("service", service);
        account.addProperty("userid", service + ":" + username);
        account.addProperty("screenname", username);
        account.addProperty("name", username);
        if (config.has("webLinks")) account.add("webLinks", config.get("webLinks"));
        return userInfo(user);
    }

    /** The lists of sections of the user's account with service, or of its folder. */
    private JsonObject serviceList(JsonObject user, String service, String folder) {
        if (account(user, service) == null) return failure(1100, "not signed in to " + service);
        JsonObject list = reply(true);
        JsonElement items = serviceLists.get(folder == null ? service : service + "/" + folder);
        list.add("items", items != null ? items : new JsonArray());
        return list;
    }

    /**
     * The web page that signs the user in to service: a form whose answer comes back to the app
     * as flipboard://yoyo, and a cancel link (error 1103).
     */
    private void sendLoginPage(HttpExchange exchange, String service, String userid, String udid) throws IOException {
        String cancel = "flipboard://yoyo?json=" + java.net.URLEncoder.encode(failure(1103, "canceled").toString(), "UTF-8");
        String page = "<html><body><h1>Sign in to " + service + "</h1>"
                + "<form method=\"post\" action=\"/v1/users/servicesLogin?userid=" + userid + "&udid=" + udid + "\">"
                + "<input type=\"hidden\" name=\"service\" value=\"" + service + "\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<a href=\"" + cancel + "\">Cancel</a></body></html>";
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The other users with an account of the app's own for uid to follow, as links to their
     * profiles: those with an account on service, or for SUGGESTED_FOLLOWERS_FROM_EMAIL those with
     * one of the emails.
     */
    private JsonObject suggestedUsers(String uid, String listType, String service, List<String> emails) {
        JsonArray items = new JsonArray();
        for (JsonObject other : new java.util.TreeMap<>(usersById).values()) {
            JsonObject own = account(other, "flipboard");
            boolean suggested = "SUGGESTED_FOLLOWERS_FROM_EMAIL".equals(listType)
                    ? emails.contains(other.get("email").getAsString()) : service != null && account(other, service) != null;
            if (own != null && suggested && !other.get("userid").getAsString().equals(uid)) {
                JsonObject link = new JsonObject();
                link.addProperty("type", "profile");
                link.addProperty("remoteid", "flipboard/user/" + other.get("userid").getAsString());
                link.addProperty("feedType", "profile");
                link.addProperty("service", "flipboard");
                link.add("userID", other.get("userid"));
                link.add("title", own.get("name"));
                link.add("username", own.get("screenname"));
                link.add("description", own.get("description"));
                items.add(link);
            }
        }
        JsonObject result = reply(true);
        result.add("items", items);
        return result;
    }

    /** The profile remoteId of a user with an account of the app's own, as a section; null for no such user. */
    private JsonObject profile(String remoteId) {
        JsonObject user = remoteId.startsWith("flipboard/user/") ? usersById.get(remoteId.substring("flipboard/user/".length())) : null;
        JsonObject account = user == null ? null : account(user, "flipboard");
        if (account == null) return null;
        JsonObject profile = searchResult("profile", remoteId, account.get("name").getAsString(), "flipboard");
        profile.add("userid", user.get("userid"));
        return profile;
    }

    private JsonArray lookUp(JsonArray remoteIds) {
        JsonArray sections = new JsonArray();
        for (JsonElement id : remoteIds) {
            JsonObject section = sectionCatalog.containsKey(id.getAsString()) ? sectionCatalog.get(id.getAsString()) : addedSections.getOrDefault(id.getAsString(), profile(id.getAsString()));
            if (section != null) sections.add(section);
        }
        return sections;
    }

    private JsonArray notificationsOf(JsonObject user) {
        JsonArray list = notifications.getAsJsonArray(user.get("userid").getAsString());
        return list == null ? new JsonArray() : list;
    }

    private int unreadNotifications(JsonObject user) {
        int unread = 0;
        for (JsonElement notification : notificationsOf(user)) {
            if (notification.getAsJsonObject().get("unread").getAsBoolean()) unread++;
        }
        return unread;
    }

    private JsonObject favorites(JsonObject user) {
        JsonObject favorites = reply(true);
        favorites.add("results", lookUp(user.getAsJsonArray("favorites")));
        favorites.addProperty("version", favoritesVersion.getOrDefault(user.get("userid").getAsString(), 1));
        return favorites;
    }

    private void changeFavorites(JsonObject user, JsonArray favorites) {
        user.add("favorites", favorites);
        favoritesVersion.merge(user.get("userid").getAsString(), 2, (old, one) -> old + 1);
    }

    private JsonObject addFavorites(JsonObject user, List<String> remoteIds) {
        JsonArray favorites = user.getAsJsonArray("favorites").deepCopy();
        for (String id : remoteIds) {
            if ((sectionCatalog.containsKey(id) || profile(id) != null) && !favorites.contains(new com.google.gson.JsonPrimitive(id))) {
                favorites.add(id);
            }
        }
        if (favorites.size() > maxFavorites) {
            JsonObject refused = reply(false);
            refused.addProperty("maxReached", true);
            refused.add("favorites", favorites(user));
            return refused;
        }
        changeFavorites(user, favorites);
        return reply(true);
    }

    /** A board of user's; with boardIds, only the board whose boardId or remoteid that is. */
    private static boolean isOwnBoard(JsonObject user, JsonObject board, String boardIds) {
        return board.get("userid").equals(user.get("userid")) && (boardIds == null
                || boardIds.equals(board.get("boardId").getAsString()) || boardIds.equals(board.get("remoteid").getAsString()));
    }

    /**
     * Adds the catalog's sections to the board's and removes others from it; each change makes a
     * new version. The reply holds the board as it is now.
     */
    private JsonObject updateBoard(JsonObject user, String boardId, List<String> add, List<String> remove) {
        JsonObject board = null;
        for (JsonElement candidate : boards) {
            if (isOwnBoard(user, candidate.getAsJsonObject(), boardId)) board = candidate.getAsJsonObject();
        }
        if (board == null) {
            JsonObject failed = reply(false);
            failed.addProperty("errormessage", "no such board");
            return failed;
        }
        JsonArray subsections = board.getAsJsonArray("subsections");
        for (String id : remove) {
            for (int i = subsections.size() - 1; i >= 0; i--) {
                if (subsections.get(i).getAsJsonObject().get("remoteid").getAsString().equals(id)) subsections.remove(i);
            }
        }
        for (String id : add) {
            boolean present = false;
            for (JsonElement subsection : subsections) {
                present |= subsection.getAsJsonObject().get("remoteid").getAsString().equals(id);
            }
            if (!present && sectionCatalog.containsKey(id)) subsections.add(sectionCatalog.get(id).deepCopy());
        }
        board.addProperty("version", board.get("version").getAsInt() + 1);
        JsonObject updated = reply(true);
        JsonArray results = new JsonArray();
        results.add(board);
        updated.add("results", results);
        return updated;
    }

    private static JsonObject ownMagazine(JsonObject user, String magazineTarget) {
        for (JsonElement magazine : user.getAsJsonArray("magazines")) {
            JsonElement target = magazine.getAsJsonObject().get("magazineTarget");
            if (target != null && target.getAsString().equals(magazineTarget)) return magazine.getAsJsonObject();
        }
        return null;
    }

    /**
     * A new board of user's around the catalog's root topic, holding the catalog's sections among
     * sectionIds; it joins the catalog so that it can be a favourite. The reply holds the board.
     */
    private JsonObject createBoard(JsonObject user, String title, String rootTopicId, List<String> sectionIds) {
        JsonObject rootTopic = sectionCatalog.get(rootTopicId);
        if (title == null || rootTopic == null) {
            JsonObject failed = reply(false);
            failed.addProperty("errormessage", "no such topic");
            return failed;
        }
        String boardId = "board-" + user.get("userid").getAsString() + "-" + (++boardsMade);
        JsonObject board = new JsonObject();
        board.addProperty("remoteid", "sid/board/" + boardId);
        board.addProperty("boardId", boardId);
        board.add("userid", user.get("userid"));
        board.addProperty("title", title);
        board.addProperty("feedType", "board");
        board.addProperty("service", "flipboard");
        board.addProperty("version", 1);
        JsonObject topic = new JsonObject();
        topic.add("remoteid", rootTopic.get("remoteid"));
        topic.add("title", rootTopic.get("title"));
        board.add("rootTopic", topic);
        JsonArray subsections = new JsonArray();
        for (String id : sectionIds) {
            if (sectionCatalog.containsKey(id)) subsections.add(sectionCatalog.get(id).deepCopy());
        }
        board.add("subsections", subsections);
        boards.add(board);
        sectionCatalog.put(board.get("remoteid").getAsString(), board);
        JsonObject created = reply(true);
        JsonArray results = new JsonArray();
        results.add(board);
        created.add("results", results);
        return created;
    }

    /** Deletes user's board boardId; it leaves the catalog and the user's favourites. */
    private JsonObject destroyBoard(JsonObject user, String boardId) {
        for (int i = 0; i < boards.size(); i++) {
            JsonObject board = boards.get(i).getAsJsonObject();
            if (board.get("userid").equals(user.get("userid")) && board.get("boardId").getAsString().equals(boardId)) {
                boards.remove(i);
                sectionCatalog.remove(board.get("remoteid").getAsString());
                JsonArray favorites = user.getAsJsonArray("favorites").deepCopy();
                if (favorites.remove(board.get("remoteid"))) changeFavorites(user, favorites);
                return reply(true);
            }
        }
        JsonObject failed = reply(false);
        failed.addProperty("errormessage", "no such board");
        return failed;
    }

    /** A board's feed: the items of its topics' feeds, one topic after the other; null for no board. */
    private JsonObject boardFeed(String remoteId) {
        for (JsonElement candidate : boards) {
            JsonObject board = candidate.getAsJsonObject();
            if (!board.get("remoteid").getAsString().equals(remoteId)) continue;
            JsonArray items = new JsonArray();
            for (JsonElement subsection : board.getAsJsonArray("subsections")) {
                JsonObject topicFeed = feeds.getAsJsonObject(subsection.getAsJsonObject().get("remoteid").getAsString());
                if (topicFeed != null) items.addAll(topicFeed.getAsJsonArray("items"));
            }
            JsonObject feed = new JsonObject();
            feed.add("section", board);
            feed.add("items", items);
            return feed;
        }
        return null;
    }

    /**
     * The catalog's sections whose title holds the query, ignoring case, in a group per kind.
     */
    private JsonObject search(String query) {
        Map<String, JsonArray> byKind = new java.util.LinkedHashMap<>();
        for (JsonObject section : sectionCatalog.values()) {
            if (section.get("title").getAsString().toLowerCase().contains(query.toLowerCase())) {
                byKind.computeIfAbsent(section.get("feedType").getAsString(), k -> new JsonArray()).add(section);
            }
        }
        JsonArray groups = new JsonArray();
        byKind.forEach((kind, sections) -> {
            JsonObject group = new JsonObject();
            group.addProperty("title", kind.substring(0, 1).toUpperCase() + kind.substring(1) + "s");
            group.add("sections", sections);
            groups.add(group);
        });
        JsonObject found = reply(true);
        found.add("groups", groups);
        return found;
    }

    /**
     * Everything whose title or name holds the query (given in lower case): the catalog's sections
     * and the users as results of their kind, the posts of the feeds as stories; the posts of the
     * social services' feeds go under social, by service. People are also found by "@" and the
     * start of their user name. With categories, only results of that feedType.
     */
    private JsonObject searchAll(String query, String categories) {
        JsonArray results = new JsonArray();
        for (JsonObject section : sectionCatalog.values()) {
            if (section.get("title").getAsString().toLowerCase().contains(query)) {
                results.add(searchResult(section.get("feedType").getAsString(), section.get("remoteid").getAsString(),
                        section.get("title").getAsString(), section.get("service").getAsString()));
            }
        }
        for (JsonObject user : usersById.values()) {
            if (!user.has("myServices")) continue;
            JsonObject account = user.getAsJsonArray("myServices").get(0).getAsJsonObject();
            String name = account.get("name").getAsString();
            if (name.toLowerCase().contains(query) || account.get("screenname").getAsString().toLowerCase().contains(query)
                    || ("@" + account.get("screenname").getAsString().toLowerCase()).startsWith(query)) {
                JsonObject result = searchResult("profile", "flipboard/user/" + user.get("userid").getAsString(), name, "flipboard");
                result.add("userid", user.get("userid"));
                result.addProperty("description", "@" + account.get("screenname").getAsString());
                results.add(result);
            }
        }
        JsonArray social = new JsonArray();
        for (String feedId : feeds.keySet()) {
            JsonObject feed = feeds.getAsJsonObject(feedId);
            boolean isService = feed.getAsJsonObject("section").get("feedType").getAsString().equals("service");
            JsonArray posts = new JsonArray();
            for (JsonElement element : feed.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                if (!item.get("type").getAsString().equals("post") || !item.get("title").getAsString().toLowerCase().contains(query)) continue;
                if (isService) {
                    posts.add(item);
                } else {
                    JsonObject story = searchResult("story", item.get("id").getAsString(), item.get("title").getAsString(), item.get("service").getAsString());
                    story.add("description", item.get("authorDisplayName"));
                    story.add("sourceURL", item.get("sourceURL"));
                    results.add(story);
                }
            }
            if (isService && posts.size() > 0) {
                JsonObject found = new JsonObject();
                found.add("section", feed.get("section"));
                found.add("items", posts);
                social.add(found);
            }
        }
        if (categories != null) {
            JsonArray kept = new JsonArray();
            for (JsonElement result : results) {
                if (result.getAsJsonObject().get("feedType").getAsString().equals(categories)) kept.add(result);
            }
            results = kept;
            social = new JsonArray();
        }
        JsonObject found = reply(true);
        found.add("searchResultItems", results);
        found.add("social", social);
        return found;
    }

    /** The search's results of the kind type only; all of them when type is null. */
    private static JsonObject ofType(JsonObject found, String type) {
        if (type == null) return found;
        JsonArray kept = new JsonArray();
        for (JsonElement result : found.getAsJsonArray("searchResultItems")) {
            if (type.equals(result.getAsJsonObject().get("feedType").getAsString())) kept.add(result);
        }
        found.add("searchResultItems", kept);
        return found;
    }

    /**
     * The topics to suggest for a board around rootTopicId: those of the root topic's content
     * guide, in its groups.
     */
    private JsonObject customizeBoard(String rootTopicId) {
        JsonArray groups = new JsonArray();
        JsonObject guide = rootTopicId == null ? null : contentGuide.getAsJsonObject(rootTopicId);
        if (guide != null) {
            for (JsonElement guideGroup : guide.getAsJsonArray("groups")) {
                JsonArray topics = new JsonArray();
                for (JsonElement section : guideGroup.getAsJsonObject().getAsJsonArray("sections")) {
                    if ("topic".equals(section.getAsJsonObject().get("feedType").getAsString())) topics.add(section);
                }
                JsonObject group = new JsonObject();
                group.add("title", guideGroup.getAsJsonObject().get("title"));
                group.add("subsections", topics);
                groups.add(group);
            }
        }
        JsonObject suggested = reply(true);
        suggested.add("groups", groups);
        return suggested;
    }

    private static JsonObject searchResult(String feedType, String remoteId, String title, String service) {
        JsonObject result = new JsonObject();
        result.addProperty("feedType", feedType);
        result.addProperty("remoteid", remoteId);
        result.addProperty("title", title);
        result.addProperty("service", service);
        return result;
    }

    /**
     * Makes the user a contributor of the invite's magazine, which joins the user's sections;
     * created tells whether the user was newly added.
     */
    private JsonObject acceptInvite(JsonObject user, String magazineTarget, String token) {
        JsonObject invite = token == null ? null : invites.getAsJsonObject(token);
        // An invite this server issued names the magazine by its target; one of data/invites.json by its remote id.
        String remoteId = magazineTarget != null && magazineTarget.equals(issuedInvites.get(token)) ? magazineId(magazineTarget)
                : invite != null && invite.get("magazineTarget").getAsString().equals(magazineTarget) ? magazineTarget : null;
        if (remoteId == null || !sectionCatalog.containsKey(remoteId)) {
            JsonObject refused = reply(false);
            refused.addProperty("errormessage", "no such invite");
            return refused;
        }
        JsonArray sections = user.getAsJsonArray("sections");
        boolean created = !sections.contains(new com.google.gson.JsonPrimitive(remoteId));
        if (created) sections.add(remoteId);
        JsonObject result = reply(true);
        result.addProperty("created", created);
        JsonArray results = new JsonArray();
        results.add(sectionCatalog.get(remoteId));
        result.add("results", results);
        return result;
    }

    private JsonObject activity(List<String> itemIds) {
        JsonArray items = new JsonArray();
        for (String id : itemIds) {
            JsonObject item = activity.has(id) ? activity.getAsJsonObject(id).deepCopy() : new JsonObject();
            item.addProperty("id", id);
            if (!item.has("ttl")) item.addProperty("ttl", 600);
            items.add(item);
        }
        JsonObject result = reply(true);
        result.add("items", items);
        return result;
    }

    /**
     * A page of the item's comments, oldest first, with the count of all; pageKey is where the
     * next page starts.
     */
    private JsonObject comments(String itemId, String pageKey) {
        JsonArray all = new JsonArray();
        if (activity.has(itemId)) {
            for (JsonElement commentary : activity.getAsJsonObject(itemId).getAsJsonArray("commentary")) {
                if (commentary.getAsJsonObject().get("type").getAsString().equals("comment")) all.add(commentary);
            }
        }
        int start = pageKey == null ? 0 : Integer.parseInt(pageKey);
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(all.size(), start + PAGE_SIZE); i++) page.add(all.get(i));
        JsonObject item = new JsonObject();
        item.addProperty("id", itemId);
        item.add("commentary", page);
        item.addProperty("commentCount", all.size());
        if (start + PAGE_SIZE < all.size()) item.addProperty("pageKey", String.valueOf(start + PAGE_SIZE));
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject result = reply(true);
        result.add("items", items);
        return result;
    }

    /**
     * Adds the user's comment to the item's activity; the mentions (link, JSON) go with it. The
     * result is the comment.
     */
    private JsonObject reply(JsonObject user, String itemId, String text, String link) {
        if (!activity.has(itemId)) activity.add(itemId, new JsonObject());
        JsonObject itemActivity = activity.getAsJsonObject(itemId);
        if (!itemActivity.has("commentary")) itemActivity.add("commentary", new JsonArray());
        JsonObject comment = new JsonObject();
        comment.addProperty("type", "comment");
        comment.addProperty("service", "flipboard");
        comment.add("userid", user.get("userid"));
        if (user.has("myServices")) {
            JsonObject account = user.getAsJsonArray("myServices").get(0).getAsJsonObject();
            comment.add("authorDisplayName", account.get("name"));
            comment.add("authorUsername", account.get("screenname"));
        }
        comment.addProperty("text", text);
        if (link != null) comment.add("mentions", new JsonParser().parse(link));
        itemActivity.getAsJsonArray("commentary").add(comment);
        itemActivity.addProperty("commentCount", (itemActivity.has("commentCount") ? itemActivity.get("commentCount").getAsInt() : 0) + 1);
        JsonObject result = reply(true);
        result.add("result", comment);
        return result;
    }

    private static JsonObject reply(boolean success) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return reply;
    }

    /**
     * The ad server: a section's ads for a bar index (its urls on this server), the advertisers'
     * brand-safety keys, and the metrics, impressions, clicks and tracking pings it is sent.
     */
    private void handleAds(HttpExchange exchange, String path, Map<String, List<String>> params) throws IOException {
        if (path.equals("v3/adQuery")) {
            JsonObject reply = reply(true);
            JsonArray slots = ads.getAsJsonObject("sections").getAsJsonArray(param(params, "section_id"));
            int barIndex = Integer.parseInt(param(params, "bar_index"));
            JsonArray slot = slots != null && barIndex < slots.size() ? slots.get(barIndex).getAsJsonArray() : new JsonArray();
            reply.add("ads", new JsonParser().parse(slot.toString().replace("{server}", baseUrl())));
            send(exchange, 200, reply);
        } else if (path.startsWith("brandsafety/")) {
            JsonElement keys = ads.getAsJsonObject("brandsafety").get(path.substring("brandsafety/".length()));
            if (keys == null) {
                send(exchange, 404, reply(false));
            } else {
                send(exchange, 200, keys.getAsJsonObject());
            }
        } else if (path.equals("v3/adMetric") || path.equals("v3/adImpression") || path.equals("v3/adClick")) {
            String kind = path.substring("v3/ad".length()).toLowerCase();
            adEvents.add(kind + ":" + (kind.equals("metric") ? param(params, "metric") : param(params, "value")));
            send(exchange, 200, reply(true));
        } else if (path.startsWith("track/")) {
            adEvents.add("track:" + path.substring("track/".length()));
            send(exchange, 200, reply(true));
        } else {
            send(exchange, 404, reply(false));
        }
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // {server} in the data is this server as the request reached it
        send(exchange, code, body.toString().replace("{server}", "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
