// StropheWrapper: the chat library's XMPP client core over libstrophe. The Java side
// (xmpp.strophewrapper) reaches it through StropheWrapperJNI.cpp; the protocol and the threading
// rules are described at the top of StropheWrapper.cpp.
#ifndef STROPHE_WRAPPER_H
#define STROPHE_WRAPPER_H

#include <atomic>
#include <condition_variable>
#include <deque>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <vector>

// Values match the Java enums (declaration order from 0).
enum ConnectionStatus {
    ConnectionStatusNotConnected,
    ConnectionStatusConnected,
    ConnectionStatusConnecting,
    ConnectionStatusFailed,
    ConnectionStatusConnectionLost
};

enum TLSMode { TLSModeDisabled, TLSModeMandatory, TLSModeLegacy, TLSModeAllowUntrusted };

enum TextType { TextTypePlain, TextTypeHTML };

enum DeliveryReceipt { DeliveryReceiptNone, DeliveryReceiptReceived };

enum MessageState { MessageStateIncoming, MessageStateSending, MessageStateSent, MessageStateFailed };

enum CustomerCareFailureReason {
    FailureReasonGenericError,
    FailureReasonSlotNotAvailable,
    FailureReasonCannotAssignOperator
};

extern const int ERROR_CODE_GENERIC;
extern const int ERROR_CODE_CANNOT_SEND_STANZA;
extern const char *const MESSAGE_GENERIC_ERROR;
extern const char *const MESSAGE_CANNOT_SEND_STANZA;

// A chat message, sent or received. Copies keep the button list's capacity equal to its size
// (the Java side reads capacity() as the count).
class Message {
public:
    Message() {}
    Message(const Message &other);
    Message &operator=(const Message &other);

    std::string messageID;
    std::string senderID;
    std::string recipientID;
    std::string senderDisplayName;
    std::string text;
    TextType textType = TextTypePlain;
    long long timestamp = 0; // milliseconds since the epoch
    std::vector<std::string> buttons;
    bool isGroup = false;
    MessageState state = MessageStateIncoming;
    DeliveryReceipt deliveryReceipt = DeliveryReceiptNone;
};

// Messages of one customer-care conversation; capacity equals size, as for the buttons.
class CustomerCareHistory {
public:
    CustomerCareHistory() {}
    CustomerCareHistory(const CustomerCareHistory &other);

    std::string conversationID;
    std::vector<Message> messages;
};

// Listener interfaces. The base implementations do nothing; the JNI layer subclasses them with
// directors that call the Java objects.
class Listener {
public:
    virtual ~Listener() {}
};

class ConnectionListener {
public:
    virtual ~ConnectionListener() {}
    virtual void connectionDidChangeStatus(ConnectionStatus) {}
};

class ConversationListener {
public:
    virtual ~ConversationListener() {}
    virtual void didReceiveMessage(const std::string & /*fromJID*/, Message *) {}
    virtual void didReceiveDeliveryReceipt(const std::string & /*messageID*/, long long /*timestamp*/, DeliveryReceipt) {}
};

class ChatStatesListener {
public:
    virtual ~ChatStatesListener() {}
    virtual void didStartTyping(const std::string & /*fromJID*/) {}
    virtual void didStopTyping(const std::string & /*fromJID*/) {}
};

class MessageListener : public Listener {
public:
    virtual void didReceiveError(const std::string & /*messageID*/, const std::string & /*description*/) {}
    virtual void willSendMessage(Message *) {}
    virtual void didSendMessage(Message *) {}
};

class StanzaListener : public Listener {
public:
    virtual void didReceiveError(const std::string & /*description*/) {}
    virtual void didReceiveSuccess() {}
};

class CustomerCareListener : public Listener {
public:
    virtual void didReceiveServiceMessage(const std::string & /*text*/) {}
    // text is null (nullptr) when the service gave none.
    virtual void didReceiveChatClosed(const char * /*text*/) {}
};

class CustomerCareActivateServiceIQListener : public Listener {
public:
    virtual void didReceiveError(int /*code*/, const std::string & /*description*/) {}
    virtual void didReceiveSuccess(const std::string & /*operatorID*/, const std::string & /*operatorName*/,
                                   const std::string & /*conversationID*/, CustomerCareHistory *) {}
};

class CustomerCareGetPollIQListener : public Listener {
public:
    virtual void didReceiveError(const std::string & /*description*/) {}
    virtual void didReceivePoll(const std::string & /*startMessage*/, const std::string & /*endMessage*/,
                                const std::string & /*pollJson*/) {}
};

class CustomerCareGetHistoryIQListener : public Listener {
public:
    virtual void didReceiveError(const std::string & /*description*/) {}
    virtual void didReceiveHistory(CustomerCareHistory *) {}
};

struct Session;
struct PendingRequest;

// The XMPP client. Every public call may come from any thread: it is queued to the manager's own
// event-loop thread, which alone touches libstrophe and calls the listeners.
class ChatManager {
public:
    static ChatManager *getSharedInstance();

    ChatManager();
    ~ChatManager();

    // Returns 0 when the connection attempt started, -1 when it could not start (the connection
    // listener then also gets Failed).
    int connect(const std::string &jid, const std::string &password, const std::string &host, int port,
                TLSMode tlsMode, bool keepAliveTCP);
    void disconnect();

    ConnectionStatus connectionStatus() const { return (ConnectionStatus) m_status.load(); }
    std::string userID() const;

    void setConnectionListener(ConnectionListener *listener);
    void removeConnectionListener() { setConnectionListener(nullptr); }
    void setConversationListener(ConversationListener *listener);
    void removeConversationListener() { setConversationListener(nullptr); }
    void setChatStatesListener(ChatStatesListener *listener);
    void removeChatStatesListener() { setChatStatesListener(nullptr); }
    void setCustomerCareListener(CustomerCareListener *listener);
    void removeCustomerCareListener() { setCustomerCareListener(nullptr); }

    void sendMessageText(const std::string &text, const std::string &recipientID, bool isGroup, MessageListener *listener);
    // Sends composing unless composing was already the last state sent to that recipient; forced
    // sends it anyway.
    void sendChatStateStartTyping(const std::string &recipientID, bool forced = false);
    void sendChatStateStopTyping(const std::string &recipientID);

    void sendCustomerCareActivateService(const std::string &serviceID, const std::string &groupID,
                                         const std::string &conversationID, const std::string &userInfoJson,
                                         const std::string &language, bool excludeBotHistory,
                                         CustomerCareActivateServiceIQListener *listener);
    void sendCustomerCareIqChatClose(const std::string &conversationID, const std::string &operatorID,
                                     const std::string &reason, StanzaListener *listener);
    void sendCustomerCareIQGetPoll(CustomerCareGetPollIQListener *listener);
    void sendCustomerCareIQStorePoll(const std::string &answersJson, const std::string &conversationID,
                                     const std::string &operatorID, StanzaListener *listener);
    void sendCustomerCareIQGetHistory(const std::string &conversationID, int maxItems,
                                      CustomerCareGetHistoryIQListener *listener);

    // libstrophe callbacks (static trampolines in StropheWrapper.cpp).
    void onConnectionEvent(Session *session, int event, int error);
    void onMessageStanza(Session *session, void *stanza);
    void onIqRequest(Session *session, void *stanza);
    void onIqResponse(Session *session, void *stanza);

private:
    void post(std::function<void()> task);
    void runLoop();
    bool onLoopThread() const { return std::this_thread::get_id() == m_loopThreadId; }

    int doConnect(const std::string &jid, const std::string &password, const std::string &host, int port,
                  TLSMode tlsMode, bool keepAliveTCP);
    void doDisconnect();
    void setStatus(ConnectionStatus status);
    bool isConnected() const;
    void sendRequest(const char *type, void *payload, std::unique_ptr<PendingRequest> request);
    void failRequest(PendingRequest &request, int code, const std::string &description);
    void failPendingRequests(const std::string &description);
    void expireRequests();
    void reapSessions();
    void sendChatState(const std::string &to, const char *state, bool isGroup);
    std::string serviceJID() const;
    std::string newID();

    void *m_ctx = nullptr;   // xmpp_ctx_t
    std::unique_ptr<Session> m_session; // current connection, if any
    std::vector<std::unique_ptr<Session>> m_oldSessions; // replaced or finished, awaiting release
    std::map<std::string, std::unique_ptr<PendingRequest>> m_pending;
    std::map<std::string, std::string> m_lastChatState; // recipient -> last state sent
    std::set<std::string> m_typingPeers; // peers whose composing was reported

    ConnectionListener *m_connectionListener = nullptr;
    ConversationListener *m_conversationListener = nullptr;
    ChatStatesListener *m_chatStatesListener = nullptr;
    CustomerCareListener *m_customerCareListener = nullptr;

    std::atomic<int> m_status{ConnectionStatusNotConnected};
    mutable std::mutex m_userMutex;
    std::string m_userID; // bound full JID

    std::mutex m_queueMutex;
    std::condition_variable m_queueCond;
    std::deque<std::function<void()>> m_queue;
    bool m_quit = false;
    std::thread m_loopThread;
    std::thread::id m_loopThreadId;
};

#endif
