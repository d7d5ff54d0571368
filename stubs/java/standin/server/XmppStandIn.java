/*
 * Stand-in for the XMPP server of the customer-care chat, on localhost:5222. It is test code, not a
 * real server: STARTTLS (required, with HttpsStandIn's key, whose certificate also names
 * chat.example, the JID domain that libstrophe checks it against), SASL PLAIN, resource binding,
 * and just enough routing for the one user of this machine (SessionBackend's xmpp_config:
 * customer@chat.example, token token-customer; in general user X with token "token-X"). Behind it:
 *
 * - the customer-care service, JID customercare.chat.example, which answers the IQs and sends the
 *   events described at the top of src/main/cpp/StropheWrapper.cpp (activate-service, chat-close,
 *   get-poll, store-poll, get-history; service-message, chat-closed). Conversations have ids and
 *   histories; activate-service without a conversation id starts a new one, with an unknown id (the
 *   bot's hand-over chatInfoId) creates one with that id, whose history starts with a transcript
 *   line of the bot that exclude-bot-history leaves out. The poll comes from the classpath resource
 *   /poll.json (stubs/data/poll.json); stored answers are kept for tests. SessionBackend is told when
 *   an operator chat starts (successful activation) and ends (closed by the operator or by the
 *   chat-close IQ).
 * - a stand-in operator, operator@chat.example ("Anna"), whose replies are computed from what the
 *   user sends. Every message gets a delivery receipt at once (XEP-0184); then, by the first keyword
 *   found in the text (case-insensitive):
 *     "close"    typing, a goodbye message, then the service closes the chat (chat-closed event);
 *     "service"  a service message (SERVICE_MESSAGE), no chat reply;
 *     "buttons"  typing, then a reply with the buttons "Yes" and "No";
 *     "html"     typing, then a reply whose text is HTML;
 *     "typing"   composing, then paused after two reply delays, no reply;
 *     "silent"   nothing more;
 *     otherwise  typing (composing), then the reply "You wrote: <text>" (with <active/>).
 *   The reply comes one reply delay (300 ms unless set) after the message, composing a third of it
 *   before.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

public final class XmppStandIn {

    public static final int PORT = 5222;
    public static final String DOMAIN = "chat.example";
    public static final String SERVICE_JID = "customercare." + DOMAIN;
    public static final String OPERATOR_JID = "operator@" + DOMAIN;
    public static final String OPERATOR_NAME = "Anna";
    public static final String BOT_JID = "bot@" + DOMAIN;
    public static final String BOT_NAME = "Customer Care Bot";

    public static final String GREETING = "Hello, I am Anna. How can I help you?";
    public static final String BOT_TRANSCRIPT = "Bot transcript: the customer asked for an operator.";
    public static final String GOODBYE = "Thank you for contacting us. Goodbye!";
    public static final String CHAT_CLOSED = "The operator has closed the chat.";
    public static final String SERVICE_MESSAGE = "Your request has been forwarded to the technical team.";
    public static final String HTML_REPLY = "Here is <b>formatted</b> text.";
    public static final String REPLY_PREFIX = "You wrote: ";
    public static final String POLL_START = "Please take a moment to rate this chat.";
    public static final String POLL_END = "Thank you for your feedback!";
    public static final String DEFAULT_REFUSAL = "No operator is available at the moment.";
    /** CustomerCareFailureReason.FailureReasonSlotNotAvailable: the code of a refused activation. */
    public static final int REFUSAL_REASON = 1;

    private static final String NS_CC = "urn:jalletec:customercare";
    private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_PING = "urn:xmpp:ping";
    private static final String NS_RECEIPTS = "urn:xmpp:receipts";
    private static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";
    private static final String NS_NICK = "http://jabber.org/protocol/nick";
    private static final String NS_DELAY = "urn:xmpp:delay";
    private static final String OPERATOR_RESOURCE = OPERATOR_JID + "/desk";
    private static final long DEFAULT_REPLY_DELAY_MILLIS = 300;

    // ---------------------------------------------------------------------------------------
    // What tests read

    /** One activate-service request, as received. */
    public static final class Activation {
        public final String user;
        public final String service;
        public final String group;
        public final String requestedConversationId;
        public final String language;
        public final boolean excludeBotHistory;
        public final String userInfoJson;
        /** The conversation started or resumed; null when refused. */
        public final String conversationId;

        Activation(String user, String service, String group, String requestedConversationId, String language,
                   boolean excludeBotHistory, String userInfoJson, String conversationId) {
            this.user = user;
            this.service = service;
            this.group = group;
            this.requestedConversationId = requestedConversationId;
            this.language = language;
            this.excludeBotHistory = excludeBotHistory;
            this.userInfoJson = userInfoJson;
            this.conversationId = conversationId;
        }
    }

    /** One chat-close request. */
    public static final class ChatClose {
        public final String conversationId;
        public final String operatorId;
        public final String reason;

        ChatClose(String conversationId, String operatorId, String reason) {
            this.conversationId = conversationId;
            this.operatorId = operatorId;
            this.reason = reason;
        }
    }

    /** Poll answers stored by store-poll: the JSON array the app sent. */
    public static final class PollAnswers {
        public final String conversationId;
        public final String operatorId;
        public final String answersJson;

        PollAnswers(String conversationId, String operatorId, String answersJson) {
            this.conversationId = conversationId;
            this.operatorId = operatorId;
            this.answersJson = answersJson;
        }
    }

    /** A chat message the user sent (to the operator or anyone else). */
    public static final class UserMessage {
        public final String id;
        public final String to;
        public final String text;

        UserMessage(String id, String to, String text) {
            this.id = id;
            this.to = to;
            this.text = text;
        }
    }

    private static final class HistoryItem {
        final String id;
        final String from;
        final String to;
        final String name;
        final String text;
        final boolean html;
        final List<String> buttons;
        final long timestamp;
        final boolean fromBot;

        HistoryItem(String id, String from, String to, String name, String text, boolean html, List<String> buttons,
                    long timestamp, boolean fromBot) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.name = name;
            this.text = text;
            this.html = html;
            this.buttons = buttons;
            this.timestamp = timestamp;
            this.fromBot = fromBot;
        }
    }

    private static final class Conversation {
        final String id;
        final String user;
        final List<HistoryItem> history = new ArrayList<>();
        boolean open = true;

        Conversation(String id, String user) {
            this.id = id;
            this.user = user;
        }
    }

    // ---------------------------------------------------------------------------------------
    // State (guarded by XmppStandIn.class)

    private static ServerSocket sServer;
    private static Thread sAcceptThread;
    private static final List<Session> sSessions = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "XmppStandIn operator");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger sIds = new AtomicInteger(1000);

    private static final Map<String, Conversation> sConversations = new LinkedHashMap<>();
    private static final List<Activation> sActivations = new ArrayList<>();
    private static final List<ChatClose> sChatCloses = new ArrayList<>();
    private static final List<PollAnswers> sPollAnswers = new ArrayList<>();
    private static final List<UserMessage> sUserMessages = new ArrayList<>();
    private static final List<String> sUserChatStates = new ArrayList<>();
    private static String sRefusal;
    private static long sReplyDelayMillis = DEFAULT_REPLY_DELAY_MILLIS;

    private XmppStandIn() {
    }

    /** Starts listening on localhost:5222; does nothing when already started. */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
            sServer = server;
        } catch (IOException e) {
            throw new IllegalStateException("XMPP stand-in cannot listen on port " + PORT, e);
        }
        final ServerSocket server = sServer;
        sAcceptThread = new Thread(() -> acceptLoop(server), "XmppStandIn accept");
        sAcceptThread.setDaemon(true);
        sAcceptThread.start();
    }

    /** Stops listening and closes every connection. */
    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        try {
            sServer.close();
        } catch (IOException ignored) {
        }
        sServer = null;
        sAcceptThread = null;
        dropConnections();
    }

    /** Forgets conversations and everything recorded, accepts activations again, default delay. */
    public static synchronized void reset() {
        sConversations.clear();
        sActivations.clear();
        sChatCloses.clear();
        sPollAnswers.clear();
        sUserMessages.clear();
        sUserChatStates.clear();
        sRefusal = null;
        sReplyDelayMillis = DEFAULT_REPLY_DELAY_MILLIS;
    }

    /** Closes every client socket abruptly, without a stream end: the client sees a lost connection. */
    public static void dropConnections() {
        for (Session session : sSessions) {
            session.close();
        }
    }

    /**
     * With a description, every activate-service is answered with an error carrying it (code
     * REFUSAL_REASON); with null, activations succeed again.
     */
    public static synchronized void refuseActivation(String description) {
        sRefusal = description;
    }

    /** Time from a user's message to the operator's reply. */
    public static synchronized void setReplyDelayMillis(long millis) {
        sReplyDelayMillis = millis;
    }

    public static synchronized List<Activation> activations() {
        return Collections.unmodifiableList(new ArrayList<>(sActivations));
    }

    public static synchronized List<ChatClose> chatCloses() {
        return Collections.unmodifiableList(new ArrayList<>(sChatCloses));
    }

    public static synchronized List<PollAnswers> storedPollAnswers() {
        return Collections.unmodifiableList(new ArrayList<>(sPollAnswers));
    }

    public static synchronized List<UserMessage> userMessages() {
        return Collections.unmodifiableList(new ArrayList<>(sUserMessages));
    }

    /** Chat states the user sent, in order ("composing", "paused", "active", ...). */
    public static synchronized List<String> userChatStates() {
        return Collections.unmodifiableList(new ArrayList<>(sUserChatStates));
    }

    /** The id of the user's open conversation, or null. */
    public static synchronized String openConversationId() {
        Conversation open = null;
        for (Conversation conversation : sConversations.values()) {
            if (conversation.open) {
                open = conversation;
            }
        }
        return open != null ? open.id : null;
    }

    /** Number of logged-in client connections. */
    public static int connectedSessions() {
        int count = 0;
        for (Session session : sSessions) {
            if (session.fullJid != null) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------
    // Connections

    private static void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session session = new Session(socket);
                sSessions.add(session);
                Thread thread = new Thread(session::run, "XmppStandIn session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("XmppStandIn: accept failed: " + e);
                }
            }
        }
    }

    private static final class Session {
        final Socket socket;      // the TCP connection
        volatile OutputStream out;
        boolean tls;      // after STARTTLS
        String user;      // local part, after SASL
        String bareJid;
        String fullJid;   // after resource binding
        volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run() {
            try {
                XmlParser parser = parser(socket.getInputStream());
                for (;;) {
                    Object event = parser.next();
                    if (event == XmlParser.STREAM_END) {
                        write("</stream:stream>");
                        break;
                    } else if (event instanceof XmlParser.StreamStart) {
                        openStream();
                    } else if (!tls && ((El) event).name.equals("starttls") && NS_TLS.equals(((El) event).ns)) {
                        parser = startTls();
                    } else {
                        handle((El) event);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } catch (RuntimeException e) {
                System.err.println("XmppStandIn: session failed: " + e);
                e.printStackTrace();
            } finally {
                close();
            }
        }

        static XmlParser parser(InputStream in) {
            return new XmlParser(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }

        /** Answers <starttls/> with <proceed/>; the server side of TLS follows, then the client's new stream. */
        XmlParser startTls() throws IOException {
            write(new El("proceed").ns(NS_TLS).toXml());
            SSLSocket tlsSocket = (SSLSocket) HttpsStandIn.sslContext().getSocketFactory()
                    .createSocket(socket, null, socket.getPort(), true);
            tlsSocket.setUseClientMode(false);
            tlsSocket.startHandshake();
            out = tlsSocket.getOutputStream();
            tls = true;
            return parser(tlsSocket.getInputStream());
        }

        void openStream() throws IOException {
            StringBuilder header = new StringBuilder();
            header.append("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'")
                    .append(" id='").append(UUID.randomUUID()).append("' from='").append(DOMAIN).append("' version='1.0' xml:lang='en'>");
            El features = new El("stream:features");
            if (!tls) {
                features.add(new El("starttls").ns(NS_TLS).add(new El("required")));
            } else if (user == null) {
                features.add(new El("mechanisms").ns(NS_SASL).add(new El("mechanism").text("PLAIN")));
            } else {
                features.add(new El("bind").ns(NS_BIND));
            }
            write(header + features.toXml());
        }

        void handle(El stanza) throws IOException {
            if (!tls) {
                write("<stream:error><policy-violation xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
                return;
            }
            if (stanza.name.equals("auth") && NS_SASL.equals(stanza.ns)) {
                authenticate(stanza);
                return;
            }
            if (user == null) {
                write(new El("failure").ns(NS_SASL).add(new El("not-authorized")).toXml() + "</stream:stream>");
                close();
                return;
            }
            switch (stanza.name) {
                case "iq":
                    handleIq(stanza);
                    break;
                case "message":
                    handleMessage(this, stanza);
                    break;
                default:
                    break; // presence and anything else: nothing to do
            }
        }

        void authenticate(El auth) throws IOException {
            String authcid = null;
            String password = null;
            try {
                String[] parts = new String(Base64.getDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
                if (parts.length == 3) {
                    authcid = parts[1];
                    password = parts[2];
                }
            } catch (IllegalArgumentException ignored) {
            }
            if (!"PLAIN".equals(auth.attr("mechanism")) || authcid == null || authcid.isEmpty() || !("token-" + authcid).equals(password)) {
                write(new El("failure").ns(NS_SASL).add(new El("not-authorized")).toXml());
                return;
            }
            user = authcid.contains("@") ? authcid.substring(0, authcid.indexOf('@')) : authcid;
            bareJid = user + "@" + DOMAIN;
            write(new El("success").ns(NS_SASL).toXml());
        }

        void handleIq(El iq) throws IOException {
            String type = iq.attr("type");
            String to = iq.attr("to");
            El bind = iq.child("bind", NS_BIND);
            if (bind != null && "set".equals(type)) {
                El resource = bind.child("resource", null);
                String resourceName = resource != null && !resource.text().isEmpty() ? resource.text() : UUID.randomUUID().toString();
                fullJid = bareJid + "/" + resourceName;
                send(result(iq).add(new El("bind").ns(NS_BIND).add(new El("jid").text(fullJid))));
            } else if (iq.child("session", NS_SESSION) != null || iq.child("ping", NS_PING) != null) {
                send(result(iq));
            } else if (SERVICE_JID.equals(bare(to))) {
                handleServiceIq(this, iq);
            } else if ("get".equals(type) || "set".equals(type)) {
                send(error(iq, "cancel", "service-unavailable", null, null));
            }
        }

        void send(El stanza) {
            try {
                write(stanza.toXml());
            } catch (IOException e) {
                close();
            }
        }

        void write(String xml) throws IOException {
            synchronized (out) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        void close() {
            closed = true;
            sSessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends a stanza to every logged-in connection of a user (bare JID). */
    private static void deliver(String userBareJid, El stanza) {
        for (Session session : sSessions) {
            if (session.fullJid != null && userBareJid.equals(session.bareJid)) {
                session.send(stanza.copyTo(session.fullJid));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Customer-care service

    private static void handleServiceIq(Session session, El iq) {
        String type = iq.attr("type");
        El payload;
        if ((payload = iq.child("activate", NS_CC)) != null && "set".equals(type)) {
            session.send(activate(session, iq, payload));
        } else if ((payload = iq.child("close", NS_CC)) != null && "set".equals(type)) {
            session.send(closeChat(iq, payload));
        } else if (iq.child("poll", NS_CC) != null && "get".equals(type)) {
            session.send(poll(iq));
        } else if ((payload = iq.child("poll-answers", NS_CC)) != null && "set".equals(type)) {
            session.send(storePoll(iq, payload));
        } else if ((payload = iq.child("history", NS_CC)) != null && "get".equals(type)) {
            session.send(history(iq, payload));
        } else if ("get".equals(type) || "set".equals(type)) {
            session.send(error(iq, "cancel", "feature-not-implemented", null, null));
        }
    }

    private static El activate(Session session, El iq, El request) {
        final String conversationId;
        final El answer;
        boolean excludeBot = "true".equals(request.attr("exclude-bot-history"));
        String requested = request.attr("conversation");
        El userInfo = request.child("user-info", null);
        synchronized (XmppStandIn.class) {
            if (sRefusal != null) {
                sActivations.add(new Activation(session.bareJid, request.attr("service"), request.attr("group"), requested,
                        request.attr("language"), excludeBot, userInfo != null ? userInfo.text() : null, null));
                return error(iq, "wait", "resource-constraint", sRefusal, String.valueOf(REFUSAL_REASON));
            }
            Conversation conversation = requested != null && !requested.isEmpty() ? sConversations.get(requested) : null;
            long now = System.currentTimeMillis();
            if (conversation == null) {
                boolean handOver = requested != null && !requested.isEmpty();
                conversation = new Conversation(handOver ? requested : "chat-" + sIds.incrementAndGet(), session.bareJid);
                sConversations.put(conversation.id, conversation);
                if (handOver) {
                    conversation.history.add(new HistoryItem(newId(), BOT_JID, session.bareJid, BOT_NAME, BOT_TRANSCRIPT, false,
                            null, now - 1, true));
                }
                conversation.history.add(operatorItem(session.bareJid, GREETING, false, null, now));
            } else if (!conversation.open) {
                conversation.open = true;
                conversation.history.add(operatorItem(session.bareJid, GREETING, false, null, now));
            }
            conversationId = conversation.id;
            sActivations.add(new Activation(session.bareJid, request.attr("service"), request.attr("group"), requested,
                    request.attr("language"), excludeBot, userInfo != null ? userInfo.text() : null, conversationId));
            El history = new El("history").attr("conversation", conversationId);
            for (HistoryItem item : conversation.history) {
                if (!(excludeBot && item.fromBot)) {
                    history.add(historyMessage(item));
                }
            }
            answer = result(iq).add(new El("activate").ns(NS_CC).attr("conversation", conversationId)
                    .add(new El("operator").attr("jid", OPERATOR_JID).attr("name", OPERATOR_NAME))
                    .add(history));
        }
        SessionBackend.operatorChatStarted(conversationId);
        return answer;
    }

    private static El closeChat(El iq, El request) {
        String conversationId = request.attr("conversation");
        El reason = request.child("reason", null);
        boolean ended = false;
        synchronized (XmppStandIn.class) {
            sChatCloses.add(new ChatClose(conversationId, request.attr("operator"), reason != null ? reason.text() : null));
            Conversation conversation = conversationId != null ? sConversations.get(conversationId) : null;
            if (conversation == null) {
                return error(iq, "cancel", "item-not-found", "No conversation " + conversationId, null);
            }
            if (conversation.open) {
                conversation.open = false;
                ended = true;
            }
        }
        if (ended) {
            SessionBackend.operatorChatEnded();
        }
        return result(iq);
    }

    private static El poll(El iq) {
        String questions = readResource("/poll.json");
        if (questions == null) {
            return error(iq, "cancel", "item-not-found", "No poll", null);
        }
        return result(iq).add(new El("poll").ns(NS_CC)
                .add(new El("start").text(POLL_START))
                .add(new El("end").text(POLL_END))
                .add(new El("questions").text(questions)));
    }

    private static El storePoll(El iq, El request) {
        String answers = request.text().trim();
        if (answers.isEmpty()) {
            return error(iq, "modify", "bad-request", "No answers", null);
        }
        synchronized (XmppStandIn.class) {
            sPollAnswers.add(new PollAnswers(request.attr("conversation"), request.attr("operator"), answers));
        }
        return result(iq);
    }

    private static El history(El iq, El request) {
        String conversationId = request.attr("conversation");
        synchronized (XmppStandIn.class) {
            Conversation conversation = conversationId != null ? sConversations.get(conversationId) : null;
            if (conversation == null) {
                return error(iq, "cancel", "item-not-found", "No conversation " + conversationId, null);
            }
            int max = Integer.MAX_VALUE;
            try {
                if (request.attr("max") != null) {
                    max = Integer.parseInt(request.attr("max"));
                }
            } catch (NumberFormatException ignored) {
            }
            List<HistoryItem> items = conversation.history;
            El history = new El("history").ns(NS_CC).attr("conversation", conversationId);
            for (HistoryItem item : items.subList(Math.max(0, items.size() - max), items.size())) {
                history.add(historyMessage(item));
            }
            return result(iq).add(history);
        }
    }

    private static String readResource(String name) {
        try (InputStream in = XmppStandIn.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stand-in operator

    private static void handleMessage(Session session, El message) {
        if ("error".equals(message.attr("type"))) {
            return;
        }
        String to = bare(message.attr("to"));
        El body = message.child("body", null);
        El state = message.childNs(NS_CHATSTATES);
        synchronized (XmppStandIn.class) {
            if (state != null) {
                sUserChatStates.add(state.name);
            }
            if (body != null) {
                sUserMessages.add(new UserMessage(message.attr("id"), to, body.text()));
            }
        }
        if (body == null || !OPERATOR_JID.equals(to)) {
            return; // chat states and receipts need no answer; nobody else is served
        }
        final String user = session.bareJid;
        final String text = body.text();
        String id = message.attr("id");
        if (id != null) {
            deliver(user, new El("message").attr("from", OPERATOR_RESOURCE)
                    .add(new El("received").ns(NS_RECEIPTS).attr("id", id)));
        }
        final String conversationId;
        final long delay;
        synchronized (XmppStandIn.class) {
            Conversation conversation = openConversation(user);
            if (conversation == null) {
                return; // no chat running: the operator does not answer
            }
            conversation.history.add(new HistoryItem(id != null ? id : newId(), user, OPERATOR_JID, null, text, false, null,
                    System.currentTimeMillis(), false));
            conversationId = conversation.id;
            delay = sReplyDelayMillis;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("close")) {
            typingThenReply(user, conversationId, GOODBYE, false, null, delay);
            later(delay + delay / 3 + 1, () -> closeByOperator(user, conversationId));
        } else if (lower.contains("service")) {
            later(delay, () -> deliver(user, new El("message").attr("from", SERVICE_JID).attr("type", "headline")
                    .add(new El("service-message").ns(NS_CC).attr("conversation", conversationId).text(SERVICE_MESSAGE))));
        } else if (lower.contains("buttons")) {
            typingThenReply(user, conversationId, "Please choose an answer.", false, List.of("Yes", "No"), delay);
        } else if (lower.contains("html")) {
            typingThenReply(user, conversationId, HTML_REPLY, true, null, delay);
        } else if (lower.contains("typing")) {
            later(delay / 3, () -> deliver(user, chatState("composing")));
            later(2 * delay, () -> deliver(user, chatState("paused")));
        } else if (!lower.contains("silent")) {
            typingThenReply(user, conversationId, REPLY_PREFIX + text, false, null, delay);
        }
    }

    private static void typingThenReply(String user, String conversationId, String text, boolean html, List<String> buttons,
                                        long delay) {
        later(delay / 3, () -> deliver(user, chatState("composing")));
        later(delay, () -> {
            HistoryItem item;
            synchronized (XmppStandIn.class) {
                Conversation conversation = sConversations.get(conversationId);
                if (conversation == null || !conversation.open) {
                    return;
                }
                item = operatorItem(user, text, html, buttons, System.currentTimeMillis());
                conversation.history.add(item);
            }
            El message = new El("message").attr("from", OPERATOR_RESOURCE).attr("type", "chat").attr("id", item.id)
                    .add(new El("body").text(text))
                    .add(new El("nick").ns(NS_NICK).text(OPERATOR_NAME));
            if (html || buttons != null) {
                message.add(content(html, buttons));
            }
            message.add(new El("active").ns(NS_CHATSTATES)).add(new El("request").ns(NS_RECEIPTS));
            deliver(user, message);
        });
    }

    private static void closeByOperator(String user, String conversationId) {
        synchronized (XmppStandIn.class) {
            Conversation conversation = sConversations.get(conversationId);
            if (conversation == null || !conversation.open) {
                return;
            }
            conversation.open = false;
        }
        SessionBackend.operatorChatEnded();
        deliver(user, new El("message").attr("from", SERVICE_JID).attr("type", "headline")
                .add(new El("chat-closed").ns(NS_CC).attr("conversation", conversationId).text(CHAT_CLOSED)));
    }

    private static Conversation openConversation(String user) {
        Conversation open = null;
        for (Conversation conversation : sConversations.values()) {
            if (conversation.open && user.equals(conversation.user)) {
                open = conversation;
            }
        }
        return open;
    }

    private static HistoryItem operatorItem(String user, String text, boolean html, List<String> buttons, long timestamp) {
        return new HistoryItem(newId(), OPERATOR_JID, user, OPERATOR_NAME, text, html, buttons, timestamp, false);
    }

    private static El historyMessage(HistoryItem item) {
        El message = new El("message").attr("id", item.id).attr("from", item.from).attr("to", item.to).attr("type", "chat")
                .add(new El("body").text(item.text));
        if (item.name != null) {
            message.add(new El("nick").ns(NS_NICK).text(item.name));
        }
        if (item.html || item.buttons != null) {
            message.add(content(item.html, item.buttons));
        }
        return message.add(new El("delay").ns(NS_DELAY).attr("stamp", Instant.ofEpochMilli(item.timestamp).toString()));
    }

    private static El content(boolean html, List<String> buttons) {
        El content = new El("content").ns(NS_CC).attr("format", html ? "html" : "plain");
        if (buttons != null) {
            for (String button : buttons) {
                content.add(new El("button").text(button));
            }
        }
        return content;
    }

    private static El chatState(String state) {
        return new El("message").attr("from", OPERATOR_RESOURCE).attr("type", "chat").add(new El(state).ns(NS_CHATSTATES));
    }

    private static void later(long delayMillis, Runnable action) {
        sScheduler.schedule(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                System.err.println("XmppStandIn: operator action failed: " + e);
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------------------------------
    // Stanza helpers

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static El result(El iq) {
        El result = new El("iq").attr("type", "result").attr("id", iq.attr("id"));
        if (iq.attr("to") != null) {
            result.attr("from", iq.attr("to"));
        }
        return result;
    }

    /** An IQ error; reason, when given, is the customer-care failure reason. */
    private static El error(El iq, String type, String condition, String text, String reason) {
        El error = new El("error").attr("type", type).add(new El(condition).ns(NS_STANZAS));
        if (text != null) {
            error.add(new El("text").ns(NS_STANZAS).text(text));
        }
        if (reason != null) {
            error.add(new El("failure").ns(NS_CC).attr("reason", reason));
        }
        El answer = new El("iq").attr("type", "error").attr("id", iq.attr("id"));
        if (iq.attr("to") != null) {
            answer.attr("from", iq.attr("to"));
        }
        return answer.add(error);
    }

    /** An XML element: name, attributes in order, children (El or String). */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> children = new ArrayList<>();
        String ns; // in scope: own xmlns or inherited

        El(String name) {
            this.name = name;
        }

        El ns(String namespace) {
            attrs.put("xmlns", namespace);
            ns = namespace;
            return this;
        }

        El attr(String key, String value) {
            if (value != null) {
                attrs.put(key, value);
            }
            return this;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        El add(El child) {
            children.add(child);
            return this;
        }

        El text(String text) {
            if (text != null && !text.isEmpty()) {
                children.add(text);
            }
            return this;
        }

        String text() {
            StringBuilder text = new StringBuilder();
            for (Object child : children) {
                if (child instanceof String) {
                    text.append((String) child);
                }
            }
            return text.toString();
        }

        El child(String childName, String namespace) {
            for (Object child : children) {
                if (child instanceof El && ((El) child).name.equals(childName)
                        && (namespace == null || namespace.equals(((El) child).ns))) {
                    return (El) child;
                }
            }
            return null;
        }

        El childNs(String namespace) {
            for (Object child : children) {
                if (child instanceof El && namespace.equals(((El) child).ns)) {
                    return (El) child;
                }
            }
            return null;
        }

        /** A shallow copy addressed to a full JID. */
        El copyTo(String to) {
            El copy = new El(name);
            copy.ns = ns;
            copy.attrs.putAll(attrs);
            copy.attrs.put("to", to);
            copy.children.addAll(children);
            return copy;
        }

        String toXml() {
            StringBuilder xml = new StringBuilder();
            write(xml);
            return xml.toString();
        }

        private void write(StringBuilder xml) {
            xml.append('<').append(name);
            for (Map.Entry<String, String> attr : attrs.entrySet()) {
                xml.append(' ').append(attr.getKey()).append("='");
                escape(xml, attr.getValue(), true);
                xml.append('\'');
            }
            if (children.isEmpty()) {
                xml.append("/>");
                return;
            }
            xml.append('>');
            for (Object child : children) {
                if (child instanceof El) {
                    ((El) child).write(xml);
                } else {
                    escape(xml, (String) child, false);
                }
            }
            xml.append("</").append(name).append('>');
        }

        private static void escape(StringBuilder xml, String text, boolean attribute) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '&': xml.append("&amp;"); break;
                    case '<': xml.append("&lt;"); break;
                    case '>': xml.append("&gt;"); break;
                    case '\'': xml.append(attribute ? "&apos;" : "'"); break;
                    case '"': xml.append(attribute ? "&quot;" : "\""); break;
                    default: xml.append(c);
                }
            }
        }
    }

    /**
     * Reads an XMPP stream: the stream header (StreamStart, also after a restart), whole top-level
     * stanzas (El), the stream end (STREAM_END). Enough XML for XMPP: no DTDs, comments or
     * processing instructions other than the XML declaration.
     */
    static final class XmlParser {
        static final Object STREAM_END = new Object();

        static final class StreamStart {
            final El element;

            StreamStart(El element) {
                this.element = element;
            }
        }

        private final Reader in;
        private int peeked = -1;

        XmlParser(Reader in) {
            this.in = in;
        }

        Object next() throws IOException {
            for (;;) {
                int c = read();
                if (c != '<') {
                    continue; // whitespace keep-alives between stanzas
                }
                c = read();
                if (c == '?') {
                    skipPast("?>");
                } else if (c == '/') {
                    readUntil('>');
                    return STREAM_END;
                } else {
                    unread(c);
                    El element = new El(readName());
                    boolean empty = readAttributes(element, null);
                    if (element.name.equals("stream:stream")) {
                        return new StreamStart(element);
                    }
                    if (!empty) {
                        readContent(element);
                    }
                    return element;
                }
            }
        }

        private void readContent(El element) throws IOException {
            StringBuilder text = new StringBuilder();
            for (;;) {
                int c = read();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                c = read();
                if (c == '/') {
                    flushText(element, text);
                    readUntil('>');
                    return;
                }
                if (c == '!') {
                    skipPast("[CDATA[");
                    text.append(readUntilMarker("]]>"));
                    continue;
                }
                flushText(element, text);
                unread(c);
                El child = new El(readName());
                boolean empty = readAttributes(child, element.ns);
                if (!empty) {
                    readContent(child);
                }
                element.children.add(child);
            }
        }

        private void flushText(El element, StringBuilder text) {
            if (text.length() > 0) {
                element.children.add(decode(text.toString()));
                text.setLength(0);
            }
        }

        /** Reads attributes up to '>' or '/>'; returns true for an empty element. */
        private boolean readAttributes(El element, String inheritedNs) throws IOException {
            element.ns = inheritedNs;
            for (;;) {
                int c = read();
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c == '>') {
                    return false;
                }
                if (c == '/') {
                    readUntil('>');
                    return true;
                }
                unread(c);
                String key = readName();
                int eq;
                while ((eq = read()) != '=') {
                    if (!Character.isWhitespace(eq)) {
                        throw new IOException("Bad attribute " + key);
                    }
                }
                int quote;
                while (Character.isWhitespace(quote = read())) {
                    // skip
                }
                String value = decode(readUntilMarker(String.valueOf((char) quote)));
                element.attrs.put(key, value);
                if (key.equals("xmlns")) {
                    element.ns = value;
                }
            }
        }

        private String readName() throws IOException {
            StringBuilder name = new StringBuilder();
            for (;;) {
                int c = read();
                if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                    unread(c);
                    return name.toString();
                }
                name.append((char) c);
            }
        }

        private void readUntil(char end) throws IOException {
            while (read() != end) {
                // skip
            }
        }

        private void skipPast(String marker) throws IOException {
            readUntilMarker(marker);
        }

        private String readUntilMarker(String marker) throws IOException {
            StringBuilder text = new StringBuilder();
            for (;;) {
                text.append((char) read());
                if (text.length() >= marker.length() && text.lastIndexOf(marker) == text.length() - marker.length()) {
                    text.setLength(text.length() - marker.length());
                    return text.toString();
                }
            }
        }

        private static String decode(String text) {
            if (text.indexOf('&') < 0) {
                return text;
            }
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int semicolon = c == '&' ? text.indexOf(';', i) : -1;
                if (semicolon < 0) {
                    out.append(c);
                    continue;
                }
                String entity = text.substring(i + 1, semicolon);
                switch (entity) {
                    case "amp": out.append('&'); break;
                    case "lt": out.append('<'); break;
                    case "gt": out.append('>'); break;
                    case "apos": out.append('\''); break;
                    case "quot": out.append('"'); break;
                    default:
                        if (entity.startsWith("#x")) {
                            out.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                        } else if (entity.startsWith("#")) {
                            out.appendCodePoint(Integer.parseInt(entity.substring(1)));
                        } else {
                            out.append('&').append(entity).append(';');
                        }
                }
                i = semicolon;
            }
            return out.toString();
        }

        private int read() throws IOException {
            if (peeked >= 0) {
                int c = peeked;
                peeked = -1;
                return c;
            }
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            return c;
        }

        private void unread(int c) {
            peeked = c;
        }
    }
}
