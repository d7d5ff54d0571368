/*
 * Stand-in for the customer-care session backend (host customercare.portal.example), served by
 * HttpsStandIn. It is test code, not the real backend: it answers GET /chat/session with the
 * SessionData JSON (chatlibrary/model/SessionData.java) of the one user of this machine and keeps
 * that user's state. Its chatbot settings point at the Direct Line stand-in and its xmpp_config
 * at the XMPP stand-in (localhost:5222).
 *
 * States: IDLE with the bot enabled at first; WITH_CHATBOT with msbf_address.conversation.id while
 * a bot conversation runs (DirectLineStandIn reports start and end); WITH_OPERATOR with
 * chat_info_id while an operator chat runs (the XMPP stand-in reports it); IDLE again when either
 * ends.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class SessionBackend extends Dispatcher {

    static final String HOST = "customercare.portal.example";
    private static final String SESSION_PATH = "/chat/session";

    private static final String STATUS_IDLE = "IDLE";
    private static final String STATUS_WITH_CHATBOT = "WITH_CHATBOT";
    private static final String STATUS_WITH_OPERATOR = "WITH_OPERATOR";

    /** The fixed XMPP login of the user, which the XMPP stand-in accepts. */
    public static final String XMPP_XID = "customer";
    public static final String XMPP_DOMAIN = "chat.example";
    public static final String XMPP_TOKEN = "token-customer";
    public static final String XMPP_SERVER = "localhost";

    /** The chatbot of the session; the Direct Line stand-in takes api_key as its secret. */
    static final String BOT_ID = "customercare-bot";
    static final String BOT_DISPLAY_NAME = "Customer Care Bot";
    public static final String BOT_API_KEY = "standin-directline-secret";
    private static final String BOT_DIALOG = "customercare";

    private static final String TITLE = "Customer care";

    private static boolean sBotEnabled;
    private static String sStatus;
    private static String sBotConversationId;
    private static String sChatInfoId;
    private static boolean sFailing;

    static {
        reset();
    }

    /** Back to the initial state: IDLE, bot enabled, answering. */
    public static synchronized void reset() {
        sBotEnabled = true;
        sStatus = STATUS_IDLE;
        sBotConversationId = null;
        sChatInfoId = null;
        sFailing = false;
    }

    /** With false the session says chatbot.enabled false, so an IDLE session goes to an operator. */
    public static synchronized void setBotEnabled(boolean enabled) {
        sBotEnabled = enabled;
    }

    /** An operator chat runs: WITH_OPERATOR with that chat_info_id. */
    public static synchronized void operatorChatStarted(String chatInfoId) {
        sStatus = STATUS_WITH_OPERATOR;
        sChatInfoId = chatInfoId;
        sBotConversationId = null;
    }

    /** The operator chat is over: IDLE. */
    public static synchronized void operatorChatEnded() {
        if (STATUS_WITH_OPERATOR.equals(sStatus)) {
            sStatus = STATUS_IDLE;
            sChatInfoId = null;
        }
    }

    /** The session's status now (IDLE, WITH_CHATBOT, WITH_OPERATOR). */
    public static synchronized String status() {
        return sStatus;
    }

    /** With true the session call answers 503, as an unavailable backend would. */
    public static synchronized void setFailing(boolean failing) {
        sFailing = failing;
    }

    static synchronized void botConversationStarted(String conversationId) {
        sStatus = STATUS_WITH_CHATBOT;
        sBotConversationId = conversationId;
        sChatInfoId = null;
    }

    /** Only the running bot conversation's end makes the session IDLE. */
    static synchronized void botConversationEnded(String conversationId) {
        if (STATUS_WITH_CHATBOT.equals(sStatus) && conversationId.equals(sBotConversationId)) {
            sStatus = STATUS_IDLE;
            sBotConversationId = null;
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : "";
        if (!SESSION_PATH.equals(path)) {
            return HttpsStandIn.jsonResponse(404, HttpsStandIn.error("NotFound", "No such resource: " + path));
        }
        if (!"GET".equals(request.getMethod())) {
            return HttpsStandIn.jsonResponse(405, HttpsStandIn.error("MethodNotAllowed", request.getMethod()));
        }
        synchronized (SessionBackend.class) {
            if (sFailing) {
                return HttpsStandIn.jsonResponse(503, HttpsStandIn.error("ServiceUnavailable", "The session backend is failing on request"));
            }
            return HttpsStandIn.jsonResponse(200, sessionJson());
        }
    }

    private static JsonObject sessionJson() {
        JsonObject session = new JsonObject();
        session.addProperty("status", sStatus);
        session.addProperty("title", TITLE);
        session.addProperty("operator_availability", true);

        JsonObject chatbot = new JsonObject();
        chatbot.addProperty("enabled", sBotEnabled);
        chatbot.addProperty("id", BOT_ID);
        chatbot.addProperty("display_name", BOT_DISPLAY_NAME);
        chatbot.addProperty("api_key", BOT_API_KEY);
        chatbot.addProperty("dialog", BOT_DIALOG);
        session.add("chatbot", chatbot);

        JsonObject xmppConfig = new JsonObject();
        xmppConfig.addProperty("xid", XMPP_XID);
        xmppConfig.addProperty("domain", XMPP_DOMAIN);
        xmppConfig.addProperty("token", XMPP_TOKEN);
        JsonArray servers = new JsonArray();
        servers.add(XMPP_SERVER);
        xmppConfig.add("servers", servers);
        session.add("xmpp_config", xmppConfig);

        if (sBotConversationId != null) {
            JsonObject conversation = new JsonObject();
            conversation.addProperty("id", sBotConversationId);
            JsonObject msbfAddress = new JsonObject();
            msbfAddress.add("conversation", conversation);
            session.add("msbf_address", msbfAddress);
        }
        if (sChatInfoId != null) {
            session.addProperty("chat_info_id", sChatInfoId);
        }
        return session;
    }
}
