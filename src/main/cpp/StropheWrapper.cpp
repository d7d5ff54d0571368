/*
 * StropheWrapper: the chat library's XMPP client (C++ over libstrophe).
 *
 * Threading
 * ---------
 * Each ChatManager owns one libstrophe context and one event-loop thread. Every public call,
 * from whatever thread (ChatXmppManager's worker, the UI thread), is queued to that thread, so
 * libstrophe is only ever touched there and listeners are only ever called from there. connect()
 * waits for its queued task to return the start result. The loop runs xmpp_run_once() with a short
 * timeout while a connection exists and sleeps on the queue otherwise.
 *
 * Connection
 * ----------
 * connect(jid, password, host, port, tlsMode, keepAliveTCP): a new libstrophe connection to
 * host:port (no SRV lookup). TLSMode maps to libstrophe flags: Disabled -> DISABLE_TLS, Mandatory
 * -> MANDATORY_TLS, Legacy -> LEGACY_SSL, AllowUntrusted -> TRUST_TLS (STARTTLS when the server
 * offers it, any certificate accepted). keepAliveTCP turns on TCP keep-alive. Status goes to the
 * connection listener: Connecting on connect(); Connected once the session is bound (an initial
 * <presence/> is then sent); on the end of the connection NotConnected if disconnect() asked for
 * it, ConnectionLost if it had been connected, Failed if it never got there. A connect() with the
 * same jid/host/port while connected reports Connected again; other parameters replace the
 * connection. When a connection ends, every pending request gets its error callback.
 *
 * Customer-care protocol
 * ----------------------
 * NS = "urn:jalletec:customercare". The customer-care service is the JID "customercare.<domain>",
 * <domain> being the domain of the user's JID. Requests are IQs to that JID; a result carries the
 * payload below, an error is a standard <error/> whose <text xmlns='urn:ietf:params:xml:ns:xmpp-
 * stanzas'/> is the description passed to the listener (else the condition's name, else
 * MESSAGE_GENERIC_ERROR). Requests unanswered after 30 s fail with "Request timed out".
 *
 *   activate-service (set), listener CustomerCareActivateServiceIQListener:
 *     <activate xmlns=NS service='SERVICE_ID' [group='GROUP_ID'] [conversation='CONVERSATION_ID']
 *               [language='LANG'] exclude-bot-history='true|false'>
 *       <user-info>USER_INFO_JSON</user-info>
 *     </activate>
 *   result:
 *     <activate xmlns=NS conversation='CONVERSATION_ID'>
 *       <operator jid='OPERATOR_JID' name='OPERATOR_NAME'/>
 *       <history conversation='CONVERSATION_ID'>MESSAGE*</history>
 *     </activate>
 *     -> didReceiveSuccess(OPERATOR_JID, OPERATOR_NAME, CONVERSATION_ID, history or null when
 *        there is no <history/>)
 *   error: the code given to didReceiveError is the 'reason' attribute of
 *     <failure xmlns=NS reason='N'/> inside <error/> (a CustomerCareFailureReason value), else
 *     ERROR_CODE_GENERIC; ERROR_CODE_CANNOT_SEND_STANZA when not connected.
 *
 *   chat-close (set), listener StanzaListener (empty result):
 *     <close xmlns=NS conversation='CONVERSATION_ID' operator='OPERATOR_JID'><reason>TEXT</reason></close>
 *
 *   get-poll (get), listener CustomerCareGetPollIQListener:
 *     <poll xmlns=NS/>
 *   result:
 *     <poll xmlns=NS><start>START_MESSAGE</start><end>END_MESSAGE</end><questions>POLL_JSON</questions></poll>
 *     -> didReceivePoll(START_MESSAGE, END_MESSAGE, POLL_JSON); POLL_JSON has the shape of
 *        chatlibrary.model.CustomerCarePoll.
 *
 *   store-poll (set), listener StanzaListener (empty result):
 *     <poll-answers xmlns=NS conversation='CONVERSATION_ID' operator='OPERATOR_JID'>ANSWERS_JSON</poll-answers>
 *     ANSWERS_JSON: the JSON array of CustomerCarePoll answers.
 *
 *   get-history (get), listener CustomerCareGetHistoryIQListener:
 *     <history xmlns=NS conversation='CONVERSATION_ID' [max='N']/>   (max absent when N <= 0: all)
 *   result:
 *     <history xmlns=NS conversation='CONVERSATION_ID'>MESSAGE*</history>
 *
 *   MESSAGE, in histories and live: a chat <message/> stanza,
 *     <message id='ID' from='JID' to='JID' type='chat|groupchat'>
 *       <body>TEXT</body>
 *       [<nick xmlns='http://jabber.org/protocol/nick'>SENDER_DISPLAY_NAME</nick>]   (XEP-0172)
 *       [<content xmlns=NS format='plain|html'><button>LABEL</button>*</content>]
 *       [<delay xmlns='urn:xmpp:delay' stamp='2024-05-01T10:00:00.000Z'/>]           (XEP-0203)
 *       [<request xmlns='urn:xmpp:receipts'/>]                                       (XEP-0184)
 *       [<active|composing|paused|inactive|gone xmlns='http://jabber.org/protocol/chatstates'/>]
 *     </message>
 *     Timestamp: the delay stamp, else the time of arrival. A message whose sender is the user
 *     (bare JID) has state Sent and receipt Received, any other Incoming and None. Display name:
 *     the nick, else the sender JID's local part.
 *
 *   Service events (a message from the service, usually type='headline'):
 *     <service-message xmlns=NS conversation='CONVERSATION_ID'>TEXT</service-message>
 *         -> CustomerCareListener.didReceiveServiceMessage(TEXT)
 *     <chat-closed xmlns=NS conversation='CONVERSATION_ID'>TEXT</chat-closed>
 *         -> CustomerCareListener.didReceiveChatClosed(TEXT, or null when empty)
 *
 * Chat
 * ----
 * sendMessageText(text, recipient, isGroup): <message type='chat|groupchat' id=UUID> with <body/>,
 * <active/> and (chat only) a receipt <request/>; willSendMessage (Sending) first, then
 * didSendMessage (Sent) once queued on the stream, or didReceiveError(id, ...) (state Failed)
 * when not connected. <received xmlns='urn:xmpp:receipts' id='ID'/> -> didReceiveDeliveryReceipt(
 * ID, time of arrival, Received); incoming messages that request a receipt get one. Chat states:
 * composing -> didStartTyping(bare JID); paused/active/inactive/gone -> didStopTyping, only after
 * a composing from that JID. Typing: start sends <composing/> (skipped when composing was the last
 * state sent to that recipient, unless forced), stop sends <paused/>.
 */
#include "StropheWrapper.h"

#include <strophe.h>

#include <chrono>
#include <cstdlib>
#include <cstring>
#include <ctime>
#include <future>

const int ERROR_CODE_GENERIC = FailureReasonGenericError;
const int ERROR_CODE_CANNOT_SEND_STANZA = 100;
const char *const MESSAGE_GENERIC_ERROR = "Generic error";
const char *const MESSAGE_CANNOT_SEND_STANZA = "Cannot send the request: not connected";

namespace {

const char *const NS_CC = "urn:jalletec:customercare";
const char *const NS_RECEIPTS = "urn:xmpp:receipts";
const char *const NS_CHATSTATES = "http://jabber.org/protocol/chatstates";
const char *const NS_NICK = "http://jabber.org/protocol/nick";
const char *const NS_DELAY = "urn:xmpp:delay";
const char *const NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
const char *const NS_PING = "urn:xmpp:ping";

const unsigned long LOOP_TIMEOUT_MS = 10;
const long long REQUEST_TIMEOUT_MS = 30000;

long long nowMillis() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
               std::chrono::system_clock::now().time_since_epoch()).count();
}

std::string attribute(xmpp_stanza_t *stanza, const char *name) {
    const char *value = stanza ? xmpp_stanza_get_attribute(stanza, name) : nullptr;
    return value ? value : "";
}

std::string textOf(xmpp_stanza_t *stanza) {
    if (!stanza) return "";
    char *text = xmpp_stanza_get_text(stanza);
    if (!text) return "";
    std::string result(text);
    xmpp_free(xmpp_stanza_get_context(stanza), text);
    return result;
}

xmpp_stanza_t *child(xmpp_stanza_t *stanza, const char *name, const char *ns) {
    return ns ? xmpp_stanza_get_child_by_name_and_ns(stanza, name, ns) : xmpp_stanza_get_child_by_name(stanza, name);
}

std::string bareJID(const std::string &jid) {
    size_t slash = jid.find('/');
    return slash == std::string::npos ? jid : jid.substr(0, slash);
}

std::string domainOf(const std::string &jid) {
    std::string bare = bareJID(jid);
    size_t at = bare.find('@');
    return at == std::string::npos ? bare : bare.substr(at + 1);
}

std::string localPart(const std::string &jid) {
    std::string bare = bareJID(jid);
    size_t at = bare.find('@');
    return at == std::string::npos ? "" : bare.substr(0, at);
}

xmpp_stanza_t *newElement(xmpp_ctx_t *ctx, const char *name, const char *ns) {
    xmpp_stanza_t *element = xmpp_stanza_new(ctx);
    xmpp_stanza_set_name(element, name);
    if (ns) xmpp_stanza_set_ns(element, ns);
    return element;
}

// Adds child to parent, handing over the reference.
void adopt(xmpp_stanza_t *parent, xmpp_stanza_t *element) {
    xmpp_stanza_add_child_ex(parent, element, 0);
}

void addText(xmpp_ctx_t *ctx, xmpp_stanza_t *parent, const std::string &text) {
    if (text.empty()) return;
    xmpp_stanza_t *node = xmpp_stanza_new(ctx);
    xmpp_stanza_set_text(node, text.c_str());
    adopt(parent, node);
}

void addTextElement(xmpp_ctx_t *ctx, xmpp_stanza_t *parent, const char *name, const char *ns, const std::string &text) {
    xmpp_stanza_t *element = newElement(ctx, name, ns);
    addText(ctx, element, text);
    adopt(parent, element);
}

void setAttribute(xmpp_stanza_t *stanza, const char *name, const std::string &value) {
    if (!value.empty()) xmpp_stanza_set_attribute(stanza, name, value.c_str());
}

// "2024-05-01T10:00:00[.123][Z|+02:00]" -> milliseconds, or 0.
long long parseStamp(const std::string &stamp) {
    struct tm tm = {};
    int consumed = 0;
    if (sscanf(stamp.c_str(), "%d-%d-%dT%d:%d:%d%n", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour,
               &tm.tm_min, &tm.tm_sec, &consumed) < 6) {
        return 0;
    }
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    long long millis = (long long) timegm(&tm) * 1000;
    const char *p = stamp.c_str() + consumed;
    if (*p == '.') {
        long long scale = 100;
        for (++p; *p >= '0' && *p <= '9'; ++p) {
            millis += (*p - '0') * scale;
            scale /= 10;
        }
    }
    if (*p == '+' || *p == '-') {
        int hours = 0, minutes = 0;
        sscanf(p + 1, "%d:%d", &hours, &minutes);
        long long offset = (hours * 60LL + minutes) * 60000LL;
        millis += (*p == '+') ? -offset : offset;
    }
    return millis;
}

Message parseMessage(xmpp_stanza_t *stanza, const std::string &userBareJID) {
    Message message;
    message.messageID = attribute(stanza, "id");
    std::string from = attribute(stanza, "from");
    message.senderID = bareJID(from);
    message.recipientID = bareJID(attribute(stanza, "to"));
    message.text = textOf(child(stanza, "body", nullptr));
    message.isGroup = attribute(stanza, "type") == "groupchat";

    xmpp_stanza_t *nick = child(stanza, "nick", NS_NICK);
    message.senderDisplayName = nick ? textOf(nick) : localPart(from);

    xmpp_stanza_t *content = child(stanza, "content", NS_CC);
    if (content) {
        if (attribute(content, "format") == "html") message.textType = TextTypeHTML;
        size_t count = 0;
        for (xmpp_stanza_t *c = xmpp_stanza_get_children(content); c; c = xmpp_stanza_get_next(c)) {
            if (xmpp_stanza_is_tag(c) && strcmp(xmpp_stanza_get_name(c), "button") == 0) count++;
        }
        message.buttons.reserve(count);
        for (xmpp_stanza_t *c = xmpp_stanza_get_children(content); c; c = xmpp_stanza_get_next(c)) {
            if (xmpp_stanza_is_tag(c) && strcmp(xmpp_stanza_get_name(c), "button") == 0) {
                message.buttons.push_back(textOf(c));
            }
        }
    }

    xmpp_stanza_t *delay = child(stanza, "delay", NS_DELAY);
    long long stamp = delay ? parseStamp(attribute(delay, "stamp")) : 0;
    message.timestamp = stamp > 0 ? stamp : nowMillis();

    if (!userBareJID.empty() && message.senderID == userBareJID) {
        message.state = MessageStateSent;
        message.deliveryReceipt = DeliveryReceiptReceived;
    } else {
        message.state = MessageStateIncoming;
        message.deliveryReceipt = DeliveryReceiptNone;
    }
    return message;
}

void parseHistory(xmpp_stanza_t *history, const std::string &userBareJID, CustomerCareHistory &out) {
    out.conversationID = attribute(history, "conversation");
    size_t count = 0;
    for (xmpp_stanza_t *c = xmpp_stanza_get_children(history); c; c = xmpp_stanza_get_next(c)) {
        if (xmpp_stanza_is_tag(c) && strcmp(xmpp_stanza_get_name(c), "message") == 0) count++;
    }
    out.messages.reserve(count);
    for (xmpp_stanza_t *c = xmpp_stanza_get_children(history); c; c = xmpp_stanza_get_next(c)) {
        if (xmpp_stanza_is_tag(c) && strcmp(xmpp_stanza_get_name(c), "message") == 0) {
            out.messages.push_back(parseMessage(c, userBareJID));
        }
    }
}

// Error text of an <iq type='error'/>, and the customer-care failure reason if any.
std::string errorDescription(xmpp_stanza_t *stanza, int *code) {
    if (code) *code = ERROR_CODE_GENERIC;
    xmpp_stanza_t *error = child(stanza, "error", nullptr);
    if (!error) return MESSAGE_GENERIC_ERROR;
    xmpp_stanza_t *failure = child(error, "failure", NS_CC);
    if (failure && code && !attribute(failure, "reason").empty()) {
        *code = atoi(attribute(failure, "reason").c_str());
    }
    std::string text = textOf(child(error, "text", NS_STANZAS));
    if (!text.empty()) return text;
    for (xmpp_stanza_t *c = xmpp_stanza_get_children(error); c; c = xmpp_stanza_get_next(c)) {
        const char *ns = xmpp_stanza_is_tag(c) ? xmpp_stanza_get_ns(c) : nullptr;
        if (ns && strcmp(ns, NS_STANZAS) == 0) return xmpp_stanza_get_name(c);
    }
    return MESSAGE_GENERIC_ERROR;
}

xmpp_log_t *logger() {
    const char *level = getenv("STROPHEWRAPPER_LOG");
    if (!level) return xmpp_get_default_logger(XMPP_LEVEL_ERROR);
    if (strcmp(level, "debug") == 0) return xmpp_get_default_logger(XMPP_LEVEL_DEBUG);
    if (strcmp(level, "info") == 0) return xmpp_get_default_logger(XMPP_LEVEL_INFO);
    if (strcmp(level, "warn") == 0) return xmpp_get_default_logger(XMPP_LEVEL_WARN);
    return xmpp_get_default_logger(XMPP_LEVEL_ERROR);
}

} // namespace

// ---------------------------------------------------------------------------------------------
// Model

Message::Message(const Message &other) {
    *this = other;
}

Message &Message::operator=(const Message &other) {
    if (this == &other) return *this;
    messageID = other.messageID;
    senderID = other.senderID;
    recipientID = other.recipientID;
    senderDisplayName = other.senderDisplayName;
    text = other.text;
    textType = other.textType;
    timestamp = other.timestamp;
    std::vector<std::string> copy;
    copy.reserve(other.buttons.size());
    copy.insert(copy.end(), other.buttons.begin(), other.buttons.end());
    buttons.swap(copy);
    isGroup = other.isGroup;
    state = other.state;
    deliveryReceipt = other.deliveryReceipt;
    return *this;
}

CustomerCareHistory::CustomerCareHistory(const CustomerCareHistory &other) : conversationID(other.conversationID) {
    messages.reserve(other.messages.size());
    for (const Message &message : other.messages) messages.push_back(message);
}

// ---------------------------------------------------------------------------------------------
// Connections and requests

struct Session {
    ChatManager *manager = nullptr;
    xmpp_conn_t *conn = nullptr;
    std::string jid;
    std::string host;
    int port = 0;
    bool connected = false;      // the session was established
    bool userDisconnect = false; // disconnect() asked for the end
    bool abandoned = false;      // replaced by a newer connect(); its events are ignored
    bool finished = false;       // ended; the connection can be released
};

enum RequestKind { RequestActivateService, RequestChatClose, RequestGetPoll, RequestStorePoll, RequestGetHistory };

struct PendingRequest {
    RequestKind kind;
    std::string id;
    Session *session = nullptr;
    long long deadline = 0;
    CustomerCareActivateServiceIQListener *activateListener = nullptr;
    StanzaListener *stanzaListener = nullptr;
    CustomerCareGetPollIQListener *pollListener = nullptr;
    CustomerCareGetHistoryIQListener *historyListener = nullptr;
};

namespace {

void connectionHandler(xmpp_conn_t *, xmpp_conn_event_t event, int error, xmpp_stream_error_t *, void *userdata) {
    Session *session = static_cast<Session *>(userdata);
    session->manager->onConnectionEvent(session, event, error);
}

int messageHandler(xmpp_conn_t *, xmpp_stanza_t *stanza, void *userdata) {
    Session *session = static_cast<Session *>(userdata);
    if (!session->abandoned && !session->finished) session->manager->onMessageStanza(session, stanza);
    return 1;
}

int iqRequestHandler(xmpp_conn_t *, xmpp_stanza_t *stanza, void *userdata) {
    Session *session = static_cast<Session *>(userdata);
    if (!session->abandoned && !session->finished) session->manager->onIqRequest(session, stanza);
    return 1;
}

int iqResponseHandler(xmpp_conn_t *, xmpp_stanza_t *stanza, void *userdata) {
    Session *session = static_cast<Session *>(userdata);
    session->manager->onIqResponse(session, stanza);
    return 0;
}

std::once_flag libraryInit;

} // namespace

ChatManager *ChatManager::getSharedInstance() {
    static ChatManager *shared = new ChatManager();
    return shared;
}

ChatManager::ChatManager() {
    std::call_once(libraryInit, [] { xmpp_initialize(); });
    m_ctx = xmpp_ctx_new(nullptr, logger());
    m_loopThread = std::thread([this] { runLoop(); });
    m_loopThreadId = m_loopThread.get_id();
}

ChatManager::~ChatManager() {
    {
        std::lock_guard<std::mutex> lock(m_queueMutex);
        m_quit = true;
    }
    m_queueCond.notify_all();
    if (onLoopThread()) {
        m_loopThread.detach();
    } else if (m_loopThread.joinable()) {
        m_loopThread.join();
    }
    m_pending.clear();
    if (m_session) m_oldSessions.push_back(std::move(m_session));
    for (auto &session : m_oldSessions) {
        if (session->conn) xmpp_conn_release(session->conn);
    }
    m_oldSessions.clear();
    xmpp_ctx_free(static_cast<xmpp_ctx_t *>(m_ctx));
}

void ChatManager::post(std::function<void()> task) {
    {
        std::lock_guard<std::mutex> lock(m_queueMutex);
        m_queue.push_back(std::move(task));
    }
    m_queueCond.notify_one();
}

void ChatManager::runLoop() {
    xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
    for (;;) {
        std::deque<std::function<void()>> tasks;
        {
            std::unique_lock<std::mutex> lock(m_queueMutex);
            if (m_queue.empty() && !m_quit && !m_session && m_oldSessions.empty() && m_pending.empty()) {
                m_queueCond.wait_for(lock, std::chrono::milliseconds(500));
            }
            if (m_quit) break;
            tasks.swap(m_queue);
        }
        for (auto &task : tasks) task();
        if (m_session || !m_oldSessions.empty()) xmpp_run_once(ctx, LOOP_TIMEOUT_MS);
        reapSessions();
        expireRequests();
    }
}

std::string ChatManager::userID() const {
    std::lock_guard<std::mutex> lock(m_userMutex);
    return m_userID;
}

bool ChatManager::isConnected() const {
    return m_session && m_session->connected && !m_session->finished && !m_session->userDisconnect;
}

std::string ChatManager::serviceJID() const {
    return m_session ? "customercare." + domainOf(m_session->jid) : "";
}

std::string ChatManager::newID() {
    static std::atomic<unsigned long> counter{0};
    char *uuid = xmpp_uuid_gen(static_cast<xmpp_ctx_t *>(m_ctx));
    if (!uuid) return "msg-" + std::to_string(nowMillis()) + "-" + std::to_string(++counter);
    std::string id(uuid);
    xmpp_free(static_cast<xmpp_ctx_t *>(m_ctx), uuid);
    return id;
}

void ChatManager::setStatus(ConnectionStatus status) {
    m_status.store(status);
    if (m_connectionListener) m_connectionListener->connectionDidChangeStatus(status);
}

int ChatManager::connect(const std::string &jid, const std::string &password, const std::string &host, int port,
                         TLSMode tlsMode, bool keepAliveTCP) {
    if (onLoopThread()) return doConnect(jid, password, host, port, tlsMode, keepAliveTCP);
    auto result = std::make_shared<std::promise<int>>();
    std::future<int> future = result->get_future();
    post([=] { result->set_value(doConnect(jid, password, host, port, tlsMode, keepAliveTCP)); });
    return future.get();
}

int ChatManager::doConnect(const std::string &jid, const std::string &password, const std::string &host, int port,
                           TLSMode tlsMode, bool keepAliveTCP) {
    if (m_session && !m_session->finished && !m_session->userDisconnect) {
        Session *current = m_session.get();
        if (current->jid == jid && current->host == host && current->port == port) {
            if (current->connected) setStatus(ConnectionStatusConnected);
            return 0;
        }
    }
    if (m_session) {
        // Replaced: end the old connection quietly.
        Session *old = m_session.get();
        failPendingRequests("Connection replaced");
        old->abandoned = true;
        if (!old->finished) xmpp_disconnect(old->conn);
        m_oldSessions.push_back(std::move(m_session));
    }
    m_lastChatState.clear();
    m_typingPeers.clear();
    {
        std::lock_guard<std::mutex> lock(m_userMutex);
        m_userID.clear();
    }

    long flags = 0;
    switch (tlsMode) {
    case TLSModeDisabled: flags = XMPP_CONN_FLAG_DISABLE_TLS; break;
    case TLSModeMandatory: flags = XMPP_CONN_FLAG_MANDATORY_TLS; break;
    case TLSModeLegacy: flags = XMPP_CONN_FLAG_LEGACY_SSL; break;
    case TLSModeAllowUntrusted: flags = XMPP_CONN_FLAG_TRUST_TLS; break;
    }

    std::unique_ptr<Session> session(new Session());
    session->manager = this;
    session->jid = jid;
    session->host = host;
    session->port = port;
    session->conn = xmpp_conn_new(static_cast<xmpp_ctx_t *>(m_ctx));
    xmpp_conn_set_jid(session->conn, jid.c_str());
    xmpp_conn_set_pass(session->conn, password.c_str());
    xmpp_conn_set_flags(session->conn, flags);
    if (keepAliveTCP) xmpp_conn_set_sockopt_callback(session->conn, xmpp_sockopt_cb_keepalive);
    xmpp_handler_add(session->conn, messageHandler, nullptr, "message", nullptr, session.get());
    xmpp_handler_add(session->conn, iqRequestHandler, nullptr, "iq", nullptr, session.get());

    Session *started = session.get();
    m_session = std::move(session);
    setStatus(ConnectionStatusConnecting);
    int rc = xmpp_connect_client(started->conn, host.empty() ? nullptr : host.c_str(), (unsigned short) port,
                                 connectionHandler, started);
    if (rc != XMPP_EOK) {
        if (!started->finished) {
            started->finished = true;
            if (m_session.get() == started) m_oldSessions.push_back(std::move(m_session));
            setStatus(ConnectionStatusFailed);
        }
        return -1;
    }
    return 0;
}

void ChatManager::disconnect() {
    post([this] { doDisconnect(); });
}

void ChatManager::doDisconnect() {
    m_lastChatState.clear();
    if (m_session && !m_session->finished) {
        if (!m_session->userDisconnect) {
            m_session->userDisconnect = true;
            xmpp_disconnect(m_session->conn);
        }
    } else if (m_status.load() != ConnectionStatusNotConnected) {
        setStatus(ConnectionStatusNotConnected);
    }
}

void ChatManager::onConnectionEvent(Session *session, int event, int /*error*/) {
    if (event == XMPP_CONN_RAW_CONNECT) return;
    if (event == XMPP_CONN_CONNECT) {
        if (session->abandoned || session->userDisconnect) {
            xmpp_disconnect(session->conn);
            return;
        }
        session->connected = true;
        const char *bound = xmpp_conn_get_bound_jid(session->conn);
        {
            std::lock_guard<std::mutex> lock(m_userMutex);
            m_userID = bound ? bound : session->jid;
        }
        xmpp_stanza_t *presence = xmpp_presence_new(static_cast<xmpp_ctx_t *>(m_ctx));
        xmpp_send(session->conn, presence);
        xmpp_stanza_release(presence);
        setStatus(ConnectionStatusConnected);
        return;
    }
    // XMPP_CONN_DISCONNECT or XMPP_CONN_FAIL
    if (session->finished) return;
    session->finished = true;
    if (session->abandoned) return;
    ConnectionStatus status = session->userDisconnect ? ConnectionStatusNotConnected
                              : session->connected     ? ConnectionStatusConnectionLost
                                                       : ConnectionStatusFailed;
    m_lastChatState.clear();
    m_typingPeers.clear();
    failPendingRequests(status == ConnectionStatusNotConnected ? "Disconnected" : "Connection lost");
    if (m_session.get() == session) m_oldSessions.push_back(std::move(m_session));
    setStatus(status);
}

void ChatManager::reapSessions() {
    for (auto it = m_oldSessions.begin(); it != m_oldSessions.end();) {
        if ((*it)->finished) {
            xmpp_conn_release((*it)->conn);
            it = m_oldSessions.erase(it);
        } else {
            ++it;
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Listeners (changed on the loop thread, in call order)

void ChatManager::setConnectionListener(ConnectionListener *listener) {
    post([this, listener] { m_connectionListener = listener; });
}

void ChatManager::setConversationListener(ConversationListener *listener) {
    post([this, listener] { m_conversationListener = listener; });
}

void ChatManager::setChatStatesListener(ChatStatesListener *listener) {
    post([this, listener] { m_chatStatesListener = listener; });
}

void ChatManager::setCustomerCareListener(CustomerCareListener *listener) {
    post([this, listener] { m_customerCareListener = listener; });
}

// ---------------------------------------------------------------------------------------------
// Chat

void ChatManager::sendMessageText(const std::string &text, const std::string &recipientID, bool isGroup,
                                  MessageListener *listener) {
    post([=] {
        Message message;
        message.messageID = newID();
        message.senderID = bareJID(userID());
        message.recipientID = recipientID;
        message.text = text;
        message.timestamp = nowMillis();
        message.isGroup = isGroup;
        message.state = MessageStateSending;
        if (listener) listener->willSendMessage(&message);

        if (!isConnected() || recipientID.empty()) {
            message.state = MessageStateFailed;
            if (listener) listener->didReceiveError(message.messageID, MESSAGE_CANNOT_SEND_STANZA);
            return;
        }
        xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
        xmpp_stanza_t *stanza = xmpp_message_new(ctx, isGroup ? "groupchat" : "chat", recipientID.c_str(),
                                                 message.messageID.c_str());
        xmpp_message_set_body(stanza, text.c_str());
        if (!isGroup) adopt(stanza, newElement(ctx, "request", NS_RECEIPTS));
        adopt(stanza, newElement(ctx, "active", NS_CHATSTATES));
        xmpp_send(m_session->conn, stanza);
        xmpp_stanza_release(stanza);
        m_lastChatState[recipientID] = "active";

        message.state = MessageStateSent;
        if (listener) listener->didSendMessage(&message);
    });
}

void ChatManager::sendChatState(const std::string &to, const char *state, bool isGroup) {
    if (!isConnected() || to.empty()) return;
    xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
    xmpp_stanza_t *stanza = xmpp_message_new(ctx, isGroup ? "groupchat" : "chat", to.c_str(), newID().c_str());
    adopt(stanza, newElement(ctx, state, NS_CHATSTATES));
    xmpp_send(m_session->conn, stanza);
    xmpp_stanza_release(stanza);
    m_lastChatState[to] = state;
}

void ChatManager::sendChatStateStartTyping(const std::string &recipientID, bool forced) {
    post([=] {
        if (!forced && m_lastChatState[recipientID] == "composing") return;
        sendChatState(recipientID, "composing", false);
    });
}

void ChatManager::sendChatStateStopTyping(const std::string &recipientID) {
    post([=] { sendChatState(recipientID, "paused", false); });
}

void ChatManager::onMessageStanza(Session *session, void *raw) {
    xmpp_stanza_t *stanza = static_cast<xmpp_stanza_t *>(raw);
    if (attribute(stanza, "type") == "error") return;
    std::string from = bareJID(attribute(stanza, "from"));

    if (xmpp_stanza_t *event = child(stanza, "service-message", NS_CC)) {
        if (m_customerCareListener) m_customerCareListener->didReceiveServiceMessage(textOf(event));
    }
    if (xmpp_stanza_t *event = child(stanza, "chat-closed", NS_CC)) {
        std::string text = textOf(event);
        if (m_customerCareListener) m_customerCareListener->didReceiveChatClosed(text.empty() ? nullptr : text.c_str());
    }

    if (xmpp_stanza_t *received = child(stanza, "received", NS_RECEIPTS)) {
        std::string id = attribute(received, "id");
        if (!id.empty() && m_conversationListener) {
            m_conversationListener->didReceiveDeliveryReceipt(id, nowMillis(), DeliveryReceiptReceived);
        }
    }

    if (xmpp_stanza_t *chatState = xmpp_stanza_get_child_by_ns(stanza, NS_CHATSTATES)) {
        const char *name = xmpp_stanza_get_name(chatState);
        if (name && strcmp(name, "composing") == 0) {
            m_typingPeers.insert(from);
            if (m_chatStatesListener) m_chatStatesListener->didStartTyping(from);
        } else if (m_typingPeers.erase(from) > 0) {
            if (m_chatStatesListener) m_chatStatesListener->didStopTyping(from);
        }
    }

    if (child(stanza, "body", nullptr)) {
        Message message = parseMessage(stanza, bareJID(userID()));
        if (message.messageID.empty()) message.messageID = newID();
        if (m_conversationListener) m_conversationListener->didReceiveMessage(from, &message);

        std::string id = attribute(stanza, "id");
        if (child(stanza, "request", NS_RECEIPTS) && !id.empty() && !message.isGroup) {
            xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
            xmpp_stanza_t *receipt = xmpp_message_new(ctx, nullptr, attribute(stanza, "from").c_str(), newID().c_str());
            xmpp_stanza_t *received = newElement(ctx, "received", NS_RECEIPTS);
            xmpp_stanza_set_attribute(received, "id", id.c_str());
            adopt(receipt, received);
            xmpp_send(session->conn, receipt);
            xmpp_stanza_release(receipt);
        }
    }
}

void ChatManager::onIqRequest(Session *session, void *raw) {
    xmpp_stanza_t *stanza = static_cast<xmpp_stanza_t *>(raw);
    std::string type = attribute(stanza, "type");
    if (type != "get" && type != "set") return;
    xmpp_stanza_t *reply;
    if (type == "get" && child(stanza, "ping", NS_PING)) {
        reply = xmpp_iq_new(static_cast<xmpp_ctx_t *>(m_ctx), "result", attribute(stanza, "id").c_str());
        setAttribute(reply, "to", attribute(stanza, "from"));
    } else {
        reply = xmpp_stanza_reply_error(stanza, "cancel", "service-unavailable", nullptr);
    }
    if (reply) {
        xmpp_send(session->conn, reply);
        xmpp_stanza_release(reply);
    }
}

// ---------------------------------------------------------------------------------------------
// Customer-care requests

void ChatManager::sendRequest(const char *type, void *rawPayload, std::unique_ptr<PendingRequest> request) {
    xmpp_stanza_t *payload = static_cast<xmpp_stanza_t *>(rawPayload);
    if (!isConnected()) {
        xmpp_stanza_release(payload);
        failRequest(*request, ERROR_CODE_CANNOT_SEND_STANZA, MESSAGE_CANNOT_SEND_STANZA);
        return;
    }
    xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
    request->id = newID();
    request->session = m_session.get();
    request->deadline = nowMillis() + REQUEST_TIMEOUT_MS;
    xmpp_stanza_t *iq = xmpp_iq_new(ctx, type, request->id.c_str());
    xmpp_stanza_set_to(iq, serviceJID().c_str());
    adopt(iq, payload);
    xmpp_id_handler_add(m_session->conn, iqResponseHandler, request->id.c_str(), m_session.get());
    xmpp_send(m_session->conn, iq);
    xmpp_stanza_release(iq);
    std::string id = request->id;
    m_pending[id] = std::move(request);
}

void ChatManager::failRequest(PendingRequest &request, int code, const std::string &description) {
    switch (request.kind) {
    case RequestActivateService:
        if (request.activateListener) request.activateListener->didReceiveError(code, description);
        break;
    case RequestChatClose:
    case RequestStorePoll:
        if (request.stanzaListener) request.stanzaListener->didReceiveError(description);
        break;
    case RequestGetPoll:
        if (request.pollListener) request.pollListener->didReceiveError(description);
        break;
    case RequestGetHistory:
        if (request.historyListener) request.historyListener->didReceiveError(description);
        break;
    }
}

void ChatManager::failPendingRequests(const std::string &description) {
    std::map<std::string, std::unique_ptr<PendingRequest>> pending;
    pending.swap(m_pending);
    for (auto &entry : pending) failRequest(*entry.second, ERROR_CODE_CANNOT_SEND_STANZA, description);
}

void ChatManager::expireRequests() {
    if (m_pending.empty()) return;
    long long now = nowMillis();
    std::vector<std::unique_ptr<PendingRequest>> expired;
    for (auto it = m_pending.begin(); it != m_pending.end();) {
        if (it->second->deadline <= now) {
            PendingRequest &request = *it->second;
            if (request.session && !request.session->finished) {
                xmpp_id_handler_delete(request.session->conn, iqResponseHandler, request.id.c_str());
            }
            expired.push_back(std::move(it->second));
            it = m_pending.erase(it);
        } else {
            ++it;
        }
    }
    for (auto &request : expired) failRequest(*request, ERROR_CODE_GENERIC, "Request timed out");
}

void ChatManager::onIqResponse(Session *, void *raw) {
    xmpp_stanza_t *stanza = static_cast<xmpp_stanza_t *>(raw);
    auto it = m_pending.find(attribute(stanza, "id"));
    if (it == m_pending.end()) return;
    std::unique_ptr<PendingRequest> request = std::move(it->second);
    m_pending.erase(it);

    if (attribute(stanza, "type") != "result") {
        int code = ERROR_CODE_GENERIC;
        std::string description = errorDescription(stanza, &code);
        failRequest(*request, code, description);
        return;
    }
    std::string user = bareJID(userID());
    switch (request->kind) {
    case RequestActivateService: {
        if (!request->activateListener) break;
        xmpp_stanza_t *activate = child(stanza, "activate", NS_CC);
        xmpp_stanza_t *operatorElement = activate ? child(activate, "operator", nullptr) : nullptr;
        xmpp_stanza_t *historyElement = activate ? child(activate, "history", nullptr) : nullptr;
        std::string conversationID = attribute(activate, "conversation");
        CustomerCareHistory history;
        if (historyElement) {
            parseHistory(historyElement, user, history);
            if (history.conversationID.empty()) history.conversationID = conversationID;
        }
        request->activateListener->didReceiveSuccess(attribute(operatorElement, "jid"), attribute(operatorElement, "name"),
                                                     conversationID, historyElement ? &history : nullptr);
        break;
    }
    case RequestChatClose:
    case RequestStorePoll:
        if (request->stanzaListener) request->stanzaListener->didReceiveSuccess();
        break;
    case RequestGetPoll: {
        if (!request->pollListener) break;
        xmpp_stanza_t *poll = child(stanza, "poll", NS_CC);
        if (!poll) {
            request->pollListener->didReceiveError("No poll in the answer");
            break;
        }
        request->pollListener->didReceivePoll(textOf(child(poll, "start", nullptr)), textOf(child(poll, "end", nullptr)),
                                              textOf(child(poll, "questions", nullptr)));
        break;
    }
    case RequestGetHistory: {
        if (!request->historyListener) break;
        xmpp_stanza_t *historyElement = child(stanza, "history", NS_CC);
        CustomerCareHistory history;
        if (historyElement) parseHistory(historyElement, user, history);
        request->historyListener->didReceiveHistory(&history);
        break;
    }
    }
}

void ChatManager::sendCustomerCareActivateService(const std::string &serviceID, const std::string &groupID,
                                                  const std::string &conversationID, const std::string &userInfoJson,
                                                  const std::string &language, bool excludeBotHistory,
                                                  CustomerCareActivateServiceIQListener *listener) {
    post([=] {
        xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
        xmpp_stanza_t *payload = newElement(ctx, "activate", NS_CC);
        setAttribute(payload, "service", serviceID);
        setAttribute(payload, "group", groupID);
        setAttribute(payload, "conversation", conversationID);
        setAttribute(payload, "language", language);
        xmpp_stanza_set_attribute(payload, "exclude-bot-history", excludeBotHistory ? "true" : "false");
        addTextElement(ctx, payload, "user-info", nullptr, userInfoJson);
        std::unique_ptr<PendingRequest> request(new PendingRequest());
        request->kind = RequestActivateService;
        request->activateListener = listener;
        sendRequest("set", payload, std::move(request));
    });
}

void ChatManager::sendCustomerCareIqChatClose(const std::string &conversationID, const std::string &operatorID,
                                              const std::string &reason, StanzaListener *listener) {
    post([=] {
        xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
        xmpp_stanza_t *payload = newElement(ctx, "close", NS_CC);
        setAttribute(payload, "conversation", conversationID);
        setAttribute(payload, "operator", operatorID);
        addTextElement(ctx, payload, "reason", nullptr, reason);
        std::unique_ptr<PendingRequest> request(new PendingRequest());
        request->kind = RequestChatClose;
        request->stanzaListener = listener;
        sendRequest("set", payload, std::move(request));
    });
}

void ChatManager::sendCustomerCareIQGetPoll(CustomerCareGetPollIQListener *listener) {
    post([=] {
        xmpp_stanza_t *payload = newElement(static_cast<xmpp_ctx_t *>(m_ctx), "poll", NS_CC);
        std::unique_ptr<PendingRequest> request(new PendingRequest());
        request->kind = RequestGetPoll;
        request->pollListener = listener;
        sendRequest("get", payload, std::move(request));
    });
}

void ChatManager::sendCustomerCareIQStorePoll(const std::string &answersJson, const std::string &conversationID,
                                              const std::string &operatorID, StanzaListener *listener) {
    post([=] {
        xmpp_ctx_t *ctx = static_cast<xmpp_ctx_t *>(m_ctx);
        xmpp_stanza_t *payload = newElement(ctx, "poll-answers", NS_CC);
        setAttribute(payload, "conversation", conversationID);
        setAttribute(payload, "operator", operatorID);
        addText(ctx, payload, answersJson);
        std::unique_ptr<PendingRequest> request(new PendingRequest());
        request->kind = RequestStorePoll;
        request->stanzaListener = listener;
        sendRequest("set", payload, std::move(request));
    });
}

void ChatManager::sendCustomerCareIQGetHistory(const std::string &conversationID, int maxItems,
                                               CustomerCareGetHistoryIQListener *listener) {
    post([=] {
        xmpp_stanza_t *payload = newElement(static_cast<xmpp_ctx_t *>(m_ctx), "history", NS_CC);
        setAttribute(payload, "conversation", conversationID);
        if (maxItems > 0) setAttribute(payload, "max", std::to_string(maxItems));
        std::unique_ptr<PendingRequest> request(new PendingRequest());
        request->kind = RequestGetHistory;
        request->historyListener = listener;
        sendRequest("get", payload, std::move(request));
    });
}
