/*
 * Stand-in for the Direct Line 3.0 service (host directline.botframework.com, paths under
 * /v3/directline), served by HttpsStandIn; test code, not the real service. Its bot is StandInBot.
 *
 *   POST /conversations                        start: {conversationId, token, expires_in, streamUrl}
 *   GET  /conversations/{id}?watermark=N       reconnect: a new token and streamUrl; the stream
 *                                              replays from N, or, without N, only what comes
 *                                              after this request
 *   POST /conversations/{id}/activities        {id}; keeps the client's id, sets the timestamp
 *                                              (UTC), the conversation and the channel
 *   GET  /conversations/{id}/activities?watermark=N   {activities after N, watermark}
 *   GET  /conversations/{id}/stream?t=TOKEN    WebSocket: every new activity, the user's own
 *                                              echoed too, as {"activities":[one],"watermark":"N"}
 *
 * The watermark is the number of activities of the conversation up to and including the last one
 * given. REST calls need "Authorization: Bearer <the session's chatbot api_key>" (or a token of
 * that conversation), else 401. A conversation that starts makes the session WITH_CHATBOT; an
 * endOfConversation, posted by the user or sent by the bot, makes it IDLE again.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Socket;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class DirectLineStandIn extends Dispatcher {

    static final String HOST = "directline.botframework.com";
    private static final String BASE_PATH = "/v3/directline";
    private static final int TOKEN_EXPIRES_IN_SECONDS = 1800;

    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_END_OF_CONVERSATION = "endOfConversation";

    /** Written the way JsonUtil reads dates back: milliseconds, UTC. */
    private static final DateTimeFormatter TIMESTAMP_OUT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** How JsonUtil writes dates: an offset such as +0000 after the milliseconds. */
    private static final DateTimeFormatter TIMESTAMP_IN_CLIENT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private static final Map<String, Conversation> sConversations = new ConcurrentHashMap<>();
    /** The bot answers one activity at a time, in the order they were posted. */
    private static final ExecutorService sBotExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInBot");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Closes every open stream abruptly, without a close frame, as a lost connection would; the
     * conversations go on and can be reconnected to.
     */
    public static void dropStreams() {
        for (Conversation conversation : sConversations.values()) {
            conversation.dropStreams();
        }
    }

    /** Drops the streams and forgets every conversation. */
    public static void reset() {
        dropStreams();
        sConversations.clear();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url != null ? url.encodedPath() : "";
        if (!path.startsWith(BASE_PATH + "/")) {
            return notFound(path);
        }
        List<String> segments = url.pathSegments().subList(2, url.pathSize());
        if (segments.isEmpty() || !"conversations".equals(segments.get(0))) {
            return notFound(path);
        }
        String method = request.getMethod();

        if (segments.size() == 1) {
            if (!"POST".equals(method)) {
                return methodNotAllowed(method);
            }
            if (!isAuthorized(request, null)) {
                return unauthorized();
            }
            return startConversation();
        }

        Conversation conversation = sConversations.get(segments.get(1));
        if (conversation == null) {
            return notFound(path);
        }
        if (segments.size() == 3 && "stream".equals(segments.get(2)) && "GET".equals(method)) {
            return openStream(conversation, url);
        }
        if (!isAuthorized(request, conversation)) {
            return unauthorized();
        }
        if (segments.size() == 2) {
            if (!"GET".equals(method)) {
                return methodNotAllowed(method);
            }
            return reconnect(conversation, url.queryParameter("watermark"));
        }
        if (segments.size() == 3 && "activities".equals(segments.get(2))) {
            if ("POST".equals(method)) {
                return postActivity(conversation, request.getBody().readUtf8());
            }
            if ("GET".equals(method)) {
                return getActivities(conversation, url.queryParameter("watermark"));
            }
            return methodNotAllowed(method);
        }
        return notFound(path);
    }

    private static MockResponse startConversation() {
        Conversation conversation = new Conversation(newId());
        sConversations.put(conversation.mId, conversation);
        SessionBackend.botConversationStarted(conversation.mId);
        return HttpsStandIn.jsonResponse(201, conversationJson(conversation, null));
    }

    private static MockResponse reconnect(Conversation conversation, String watermark) {
        int from = watermark != null ? parseWatermark(watermark, conversation) : conversation.size();
        return HttpsStandIn.jsonResponse(200, conversationJson(conversation, from));
    }

    /**
     * The answer to start and reconnect, with a new token. streamFrom is the watermark the stream
     * replays from; null for a new conversation, whose stream gives everything.
     */
    private static JsonObject conversationJson(Conversation conversation, Integer streamFrom) {
        String token = conversation.newToken();
        HttpUrl.Builder streamUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(HOST)
                .encodedPath(BASE_PATH + "/conversations/" + conversation.mId + "/stream");
        if (streamFrom != null) {
            streamUrl.addQueryParameter("watermark", String.valueOf(streamFrom));
        }
        streamUrl.addQueryParameter("t", token);

        JsonObject json = new JsonObject();
        json.addProperty("conversationId", conversation.mId);
        json.addProperty("token", token);
        json.addProperty("expires_in", TOKEN_EXPIRES_IN_SECONDS);
        // HttpUrl knows only http and https; the stream is a WebSocket, as the real service says.
        json.addProperty("streamUrl", "wss" + streamUrl.build().toString().substring("https".length()));
        return json;
    }

    private static MockResponse postActivity(Conversation conversation, String body) {
        JsonObject activity;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return badArgument("The body must be an activity object");
            }
            activity = element.getAsJsonObject();
        } catch (JsonParseException e) {
            return badArgument("The body is not JSON: " + e.getMessage());
        }
        if (getString(activity, "type") == null || !activity.has("from") || !activity.get("from").isJsonObject()) {
            return badArgument("An activity needs a type and a from");
        }

        String id = conversation.add(activity);

        if (TYPE_END_OF_CONVERSATION.equals(getString(activity, "type"))) {
            SessionBackend.botConversationEnded(conversation.mId);
        }
        sBotExecutor.execute(() -> {
            for (JsonObject reply : conversation.mBot.reply(activity)) {
                conversation.add(reply);
                if (TYPE_END_OF_CONVERSATION.equals(getString(reply, "type"))) {
                    SessionBackend.botConversationEnded(conversation.mId);
                }
            }
        });

        JsonObject response = new JsonObject();
        response.addProperty("id", id);
        return HttpsStandIn.jsonResponse(200, response);
    }

    private static MockResponse getActivities(Conversation conversation, String watermark) {
        int from = watermark != null ? parseWatermark(watermark, conversation) : 0;
        return HttpsStandIn.jsonResponse(200, conversation.activitySet(from));
    }

    private static MockResponse openStream(Conversation conversation, HttpUrl url) {
        if (!conversation.hasToken(url.queryParameter("t"))) {
            return HttpsStandIn.jsonResponse(403, HttpsStandIn.error("TokenExpired", "Unknown stream token"));
        }
        String watermark = url.queryParameter("watermark");
        int from = watermark != null ? parseWatermark(watermark, conversation) : 0;
        Socket connection = HttpsStandIn.currentConnection();
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                conversation.openStream(webSocket, connection, from);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                conversation.removeStream(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                conversation.removeStream(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                conversation.removeStream(webSocket);
            }
        });
    }

    private static boolean isAuthorized(RecordedRequest request, Conversation conversation) {
        String authorization = request.getHeader("Authorization");
        String prefix = "Bearer ";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return false;
        }
        String secret = authorization.substring(prefix.length());
        return SessionBackend.BOT_API_KEY.equals(secret)
                || (conversation != null && conversation.hasToken(secret));
    }

    /** A watermark outside 0..size counts as the nearest end. */
    private static int parseWatermark(String watermark, Conversation conversation) {
        int value;
        try {
            value = Integer.parseInt(watermark.trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        return Math.max(0, Math.min(value, conversation.size()));
    }

    /**
     * The client's timestamp as the service writes it (UTC, milliseconds); now when it has none
     * that can be read.
     */
    private static String normalizeTimestamp(String timestamp) {
        Instant instant = null;
        if (timestamp != null) {
            try {
                instant = OffsetDateTime.parse(timestamp, TIMESTAMP_IN_CLIENT).toInstant();
            } catch (DateTimeParseException e) {
                try {
                    instant = OffsetDateTime.parse(timestamp).toInstant();
                } catch (DateTimeParseException e2) {
                    instant = null;
                }
            }
        }
        return TIMESTAMP_OUT.format(instant != null ? instant : Instant.now());
    }

    static String getString(JsonObject object, String name) {
        JsonElement element = object != null ? object.get(name) : null;
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private static MockResponse notFound(String path) {
        return HttpsStandIn.jsonResponse(404, HttpsStandIn.error("NotFound", "No such resource: " + path));
    }

    private static MockResponse methodNotAllowed(String method) {
        return HttpsStandIn.jsonResponse(405, HttpsStandIn.error("MethodNotAllowed", method));
    }

    private static MockResponse badArgument(String message) {
        return HttpsStandIn.jsonResponse(400, HttpsStandIn.error("BadArgument", message));
    }

    private static MockResponse unauthorized() {
        return HttpsStandIn.jsonResponse(401, HttpsStandIn.error("BadArgument", "Missing or wrong Authorization: Bearer secret"));
    }

    /**
     * One conversation: its activities in order, its tokens, its open streams and its bot. The
     * lock orders additions and stream sends, so every stream sees the activities in order.
     */
    private static final class Conversation {
        final String mId;
        final StandInBot mBot = new StandInBot();
        private final List<JsonObject> mActivities = new ArrayList<>();
        private final List<String> mTokens = new ArrayList<>();
        /** Each open stream with the TCP connection it runs on. */
        private final Map<WebSocket, Socket> mStreams = new LinkedHashMap<>();
        private int mNextActivityNumber = 1;

        Conversation(String id) {
            mId = id;
        }

        synchronized String newToken() {
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            return token;
        }

        /**
         * Every token ever issued stays valid here. expires_in is reported but never enforced,
         * unlike the Direct Line service, where a token stops working once it expires.
         */
        synchronized boolean hasToken(String token) {
            return token != null && mTokens.contains(token);
        }

        synchronized int size() {
            return mActivities.size();
        }

        /**
         * Completes the activity as the service does (id if missing, timestamp, conversation,
         * channel), appends it and pushes it to every open stream. Returns its id.
         */
        synchronized String add(JsonObject activity) {
            String id = getString(activity, "id");
            if (id == null || id.isEmpty()) {
                id = String.format("%s|%07d", mId, mNextActivityNumber);
                activity.addProperty("id", id);
            }
            mNextActivityNumber++;
            // This keeps the client's own time whenever it can be read, and writes three fraction
            // digits. The Direct Line service instead stamps its own time of receipt, with seven
            // fraction digits.
            activity.addProperty("timestamp", normalizeTimestamp(getString(activity, "timestamp")));
            activity.addProperty("channelId", "directline");
            JsonObject conversation = new JsonObject();
            conversation.addProperty("id", mId);
            activity.add("conversation", conversation);

            mActivities.add(activity);
            String frame = activitySet(mActivities.size() - 1).toString();
            for (WebSocket stream : mStreams.keySet()) {
                stream.send(frame);
            }
            return id;
        }

        synchronized JsonObject activitySet(int from) {
            JsonArray activities = new JsonArray();
            for (JsonObject activity : mActivities.subList(from, mActivities.size())) {
                activities.add(activity);
            }
            JsonObject set = new JsonObject();
            set.add("activities", activities);
            set.addProperty("watermark", String.valueOf(mActivities.size()));
            return set;
        }

        /** Sends what came after from, one activity per frame, then every new one. */
        synchronized void openStream(WebSocket webSocket, Socket connection, int from) {
            for (int i = from; i < mActivities.size(); i++) {
                JsonArray one = new JsonArray();
                one.add(mActivities.get(i));
                JsonObject set = new JsonObject();
                set.add("activities", one);
                set.addProperty("watermark", String.valueOf(i + 1));
                webSocket.send(set.toString());
            }
            mStreams.put(webSocket, connection);
        }

        synchronized void removeStream(WebSocket webSocket) {
            mStreams.remove(webSocket);
        }

        /**
         * Closes the TCP connection of each stream, without a close frame. (WebSocket.cancel()
         * cannot be used: a server-side web socket has no Call to cancel.)
         */
        synchronized void dropStreams() {
            List<Socket> connections = new ArrayList<>(mStreams.values());
            mStreams.clear();
            for (Socket connection : connections) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException e) {
                    // Closed already
                }
            }
        }
    }
}
