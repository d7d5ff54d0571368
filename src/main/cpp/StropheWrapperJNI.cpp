// StropheWrapperJNI.cpp: the native side of xmpp.strophewrapper.StropheWrapperJNI, written by hand
// in the shape of SWIG's Java output (directors, raw pointers passed as jlong).
//
// Directors: each listener class the Java side can subclass has a SwigDirector_* C++ subclass
// holding a global reference to its Java object (strong, or weak, by SWIG's rule:
// weak when asked or when Java does not own the native object). Its virtual methods call the
// static SwigDirector_* methods of StropheWrapperJNI, which dispatch to the Java overrides. They
// run on ChatManager's event-loop thread, attached to the JVM as a daemon; the class and method
// ids are looked up once in swig_module_init, on a Java thread, because FindClass on an attached
// native thread does not see the application's class loader. A Java exception thrown by a
// listener is printed and cleared, so it never unwinds into libstrophe.
//
// The Java-callable listener methods (plain and SwigExplicit forms) run the C++ base
// implementation, which does nothing: only the native side raises listener events.
#include <jni.h>

#include <cstdint>
#include <string>
#include <vector>

#include "StropheWrapper.h"

#define JNIFN(type, name) extern "C" JNIEXPORT type JNICALL Java_com_jalletec_chatlibrary_xmpp_strophewrapper_StropheWrapperJNI_##name
#define PKG "com/jalletec/chatlibrary/xmpp/strophewrapper/"

namespace {

JavaVM *g_vm = nullptr;
jclass g_jniClass = nullptr;

enum DirectorMethod {
    M_ConversationListener_didReceiveMessage,
    M_ConversationListener_didReceiveDeliveryReceipt,
    M_ConnectionListener_connectionDidChangeStatus,
    M_MessageListener_didReceiveError,
    M_MessageListener_willSendMessage,
    M_MessageListener_didSendMessage,
    M_StanzaListener_didReceiveError,
    M_StanzaListener_didReceiveSuccess,
    M_ChatStatesListener_didStartTyping,
    M_ChatStatesListener_didStopTyping,
    M_CustomerCareListener_didReceiveServiceMessage,
    M_CustomerCareListener_didReceiveChatClosed,
    M_CustomerCareActivateServiceIQListener_didReceiveError,
    M_CustomerCareActivateServiceIQListener_didReceiveSuccess,
    M_CustomerCareGetPollIQListener_didReceiveError,
    M_CustomerCareGetPollIQListener_didReceivePoll,
    M_CustomerCareGetHistoryIQListener_didReceiveError,
    M_CustomerCareGetHistoryIQListener_didReceiveHistory,
    M_COUNT
};

const struct {
    const char *name;
    const char *signature;
} kDirectorMethods[M_COUNT] = {
    {"SwigDirector_ConversationListener_didReceiveMessage", "(L" PKG "ConversationListener;Ljava/lang/String;J)V"},
    {"SwigDirector_ConversationListener_didReceiveDeliveryReceipt", "(L" PKG "ConversationListener;Ljava/lang/String;JI)V"},
    {"SwigDirector_ConnectionListener_connectionDidChangeStatus", "(L" PKG "ConnectionListener;I)V"},
    {"SwigDirector_MessageListener_didReceiveError", "(L" PKG "MessageListener;Ljava/lang/String;Ljava/lang/String;)V"},
    {"SwigDirector_MessageListener_willSendMessage", "(L" PKG "MessageListener;J)V"},
    {"SwigDirector_MessageListener_didSendMessage", "(L" PKG "MessageListener;J)V"},
    {"SwigDirector_StanzaListener_didReceiveError", "(L" PKG "StanzaListener;Ljava/lang/String;)V"},
    {"SwigDirector_StanzaListener_didReceiveSuccess", "(L" PKG "StanzaListener;)V"},
    {"SwigDirector_ChatStatesListener_didStartTyping", "(L" PKG "ChatStatesListener;Ljava/lang/String;)V"},
    {"SwigDirector_ChatStatesListener_didStopTyping", "(L" PKG "ChatStatesListener;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareListener_didReceiveServiceMessage", "(L" PKG "CustomerCareListener;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareListener_didReceiveChatClosed", "(L" PKG "CustomerCareListener;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareActivateServiceIQListener_didReceiveError",
     "(L" PKG "CustomerCareActivateServiceIQListener;ILjava/lang/String;)V"},
    {"SwigDirector_CustomerCareActivateServiceIQListener_didReceiveSuccess",
     "(L" PKG "CustomerCareActivateServiceIQListener;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V"},
    {"SwigDirector_CustomerCareGetPollIQListener_didReceiveError", "(L" PKG "CustomerCareGetPollIQListener;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareGetPollIQListener_didReceivePoll",
     "(L" PKG "CustomerCareGetPollIQListener;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareGetHistoryIQListener_didReceiveError", "(L" PKG "CustomerCareGetHistoryIQListener;Ljava/lang/String;)V"},
    {"SwigDirector_CustomerCareGetHistoryIQListener_didReceiveHistory", "(L" PKG "CustomerCareGetHistoryIQListener;J)V"},
};

jmethodID g_methods[M_COUNT];

// Detaches the event-loop thread (or any native thread attached here) when it ends.
struct ThreadAttachment {
    bool attached = false;
    ~ThreadAttachment() {
        if (attached && g_vm) g_vm->DetachCurrentThread();
    }
};
thread_local ThreadAttachment t_attachment;

JNIEnv *currentEnv() {
    if (!g_vm) return nullptr;
    JNIEnv *env = nullptr;
    jint rc = g_vm->GetEnv(reinterpret_cast<void **>(&env), JNI_VERSION_1_6);
    if (rc == JNI_OK) return env;
    if (rc != JNI_EDETACHED) return nullptr;
    JavaVMAttachArgs args;
    args.version = JNI_VERSION_1_6;
    args.name = const_cast<char *>("StropheWrapper event loop");
    args.group = nullptr;
    if (g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void **>(&env), &args) != JNI_OK) return nullptr;
    t_attachment.attached = true;
    return env;
}

// Java strings <-> UTF-8 (real UTF-8, not JNI's modified form, so characters outside the BMP
// survive).
std::string toUtf8(JNIEnv *env, jstring string) {
    std::string out;
    if (!string) return out;
    jsize length = env->GetStringLength(string);
    const jchar *chars = env->GetStringChars(string, nullptr);
    if (!chars) return out;
    out.reserve(length);
    for (jsize i = 0; i < length; ++i) {
        uint32_t c = chars[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
            ++i;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = 0xFFFD;
        }
        if (c < 0x80) {
            out += (char) c;
        } else if (c < 0x800) {
            out += (char) (0xC0 | (c >> 6));
            out += (char) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out += (char) (0xE0 | (c >> 12));
            out += (char) (0x80 | ((c >> 6) & 0x3F));
            out += (char) (0x80 | (c & 0x3F));
        } else {
            out += (char) (0xF0 | (c >> 18));
            out += (char) (0x80 | ((c >> 12) & 0x3F));
            out += (char) (0x80 | ((c >> 6) & 0x3F));
            out += (char) (0x80 | (c & 0x3F));
        }
    }
    env->ReleaseStringChars(string, chars);
    return out;
}

jstring toJava(JNIEnv *env, const std::string &utf8) {
    std::vector<jchar> chars;
    chars.reserve(utf8.size());
    const unsigned char *p = reinterpret_cast<const unsigned char *>(utf8.data());
    const unsigned char *end = p + utf8.size();
    while (p < end) {
        uint32_t c = *p++;
        int extra = 0;
        if (c >= 0xF0 && c < 0xF8) {
            c &= 0x07;
            extra = 3;
        } else if (c >= 0xE0) {
            c &= 0x0F;
            extra = 2;
        } else if (c >= 0xC0) {
            c &= 0x1F;
            extra = 1;
        } else if (c >= 0x80) {
            c = 0xFFFD;
        }
        for (; extra > 0; --extra) {
            if (p >= end || (*p & 0xC0) != 0x80) {
                c = 0xFFFD;
                break;
            }
            c = (c << 6) | (*p++ & 0x3F);
        }
        if (c >= 0x10000 && c <= 0x10FFFF) {
            c -= 0x10000;
            chars.push_back((jchar) (0xD800 + (c >> 10)));
            chars.push_back((jchar) (0xDC00 + (c & 0x3FF)));
        } else {
            chars.push_back((jchar) (c > 0x10FFFF ? 0xFFFD : c));
        }
    }
    return env->NewString(chars.data(), (jsize) chars.size());
}

void throwJava(JNIEnv *env, const char *className, const char *message) {
    jclass exception = env->FindClass(className);
    if (exception) env->ThrowNew(exception, message);
}

template <typename T> T *fromHandle(jlong handle) {
    return reinterpret_cast<T *>(static_cast<intptr_t>(handle));
}

template <typename T> jlong toHandle(T *pointer) {
    return static_cast<jlong>(reinterpret_cast<intptr_t>(pointer));
}

// Checks a receiver pointer the way SWIG does: a deleted (0) object throws NullPointerException.
template <typename T> T *receiver(JNIEnv *env, jlong handle, const char *what) {
    T *pointer = fromHandle<T>(handle);
    if (!pointer) throwJava(env, "java/lang/NullPointerException", what);
    return pointer;
}

// The Java object a director calls back.
class JavaSelf {
public:
    // SWIG's JObjectWrapper::set: a weak global reference when asked for or when Java does not own
    // the native object, else a strong one (the native object then keeps its Java object alive
    // until it is deleted).
    void connect(JNIEnv *env, jobject self, bool memOwn, bool weakGlobal) {
        if (m_ref || !self) return;
        m_weak = weakGlobal || !memOwn;
        m_ref = m_weak ? env->NewWeakGlobalRef(self) : env->NewGlobalRef(self);
    }

    // SWIG's java_change_ownership: when Java takes ownership the reference becomes weak, when it
    // releases it the reference becomes strong.
    void changeOwnership(JNIEnv *env, jobject self, bool take) {
        if (take && !m_weak) {
            if (m_ref) env->DeleteGlobalRef(m_ref);
            m_ref = env->NewWeakGlobalRef(self);
            m_weak = true;
        } else if (!take && m_weak) {
            if (m_ref) env->DeleteWeakGlobalRef(m_ref);
            m_ref = env->NewGlobalRef(self);
            m_weak = false;
        }
    }

    ~JavaSelf() {
        JNIEnv *env = m_ref ? currentEnv() : nullptr;
        if (!env) return;
        if (m_weak) {
            env->DeleteWeakGlobalRef(m_ref);
        } else {
            env->DeleteGlobalRef(m_ref);
        }
    }

    jobject ref() const { return m_ref; }

private:
    jobject m_ref = nullptr;
    bool m_weak = false;
};

// One call from a director into Java: a local frame, the live Java object, and no exception left
// behind.
class Upcall {
public:
    explicit Upcall(const JavaSelf &self) {
        JNIEnv *env = currentEnv();
        if (!env || !g_jniClass || !self.ref()) return;
        if (env->PushLocalFrame(16) != 0) {
            env->ExceptionClear();
            return;
        }
        m_env = env;
        m_self = env->NewLocalRef(self.ref()); // null if a weakly held object was collected
    }

    ~Upcall() {
        if (!m_env) return;
        if (m_env->ExceptionCheck()) {
            m_env->ExceptionDescribe();
            m_env->ExceptionClear();
        }
        m_env->PopLocalFrame(nullptr);
    }

    bool ok() const { return m_env && m_self; }
    JNIEnv *env() const { return m_env; }
    jobject self() const { return m_self; }
    jstring string(const std::string &value) const { return toJava(m_env, value); }

    template <typename... Args> void call(DirectorMethod method, Args... args) {
        m_env->CallStaticVoidMethod(g_jniClass, g_methods[method], m_self, args...);
    }

private:
    JNIEnv *m_env = nullptr;
    jobject m_self = nullptr;
};

// ---------------------------------------------------------------------------------------------
// Directors

class SwigDirector_ConnectionListener : public ConnectionListener {
public:
    JavaSelf self;
    void connectionDidChangeStatus(ConnectionStatus status) override {
        Upcall up(self);
        if (up.ok()) up.call(M_ConnectionListener_connectionDidChangeStatus, (jint) status);
    }
};

class SwigDirector_ConversationListener : public ConversationListener {
public:
    JavaSelf self;
    void didReceiveMessage(const std::string &fromJID, Message *message) override {
        Upcall up(self);
        if (up.ok()) up.call(M_ConversationListener_didReceiveMessage, up.string(fromJID), toHandle(message));
    }
    void didReceiveDeliveryReceipt(const std::string &messageID, long long timestamp, DeliveryReceipt receipt) override {
        Upcall up(self);
        if (up.ok()) {
            up.call(M_ConversationListener_didReceiveDeliveryReceipt, up.string(messageID), (jlong) timestamp, (jint) receipt);
        }
    }
};

class SwigDirector_ChatStatesListener : public ChatStatesListener {
public:
    JavaSelf self;
    void didStartTyping(const std::string &fromJID) override {
        Upcall up(self);
        if (up.ok()) up.call(M_ChatStatesListener_didStartTyping, up.string(fromJID));
    }
    void didStopTyping(const std::string &fromJID) override {
        Upcall up(self);
        if (up.ok()) up.call(M_ChatStatesListener_didStopTyping, up.string(fromJID));
    }
};

class SwigDirector_MessageListener : public MessageListener {
public:
    JavaSelf self;
    void didReceiveError(const std::string &messageID, const std::string &description) override {
        Upcall up(self);
        if (up.ok()) up.call(M_MessageListener_didReceiveError, up.string(messageID), up.string(description));
    }
    void willSendMessage(Message *message) override {
        Upcall up(self);
        if (up.ok()) up.call(M_MessageListener_willSendMessage, toHandle(message));
    }
    void didSendMessage(Message *message) override {
        Upcall up(self);
        if (up.ok()) up.call(M_MessageListener_didSendMessage, toHandle(message));
    }
};

class SwigDirector_StanzaListener : public StanzaListener {
public:
    JavaSelf self;
    void didReceiveError(const std::string &description) override {
        Upcall up(self);
        if (up.ok()) up.call(M_StanzaListener_didReceiveError, up.string(description));
    }
    void didReceiveSuccess() override {
        Upcall up(self);
        if (up.ok()) up.call(M_StanzaListener_didReceiveSuccess);
    }
};

class SwigDirector_CustomerCareListener : public CustomerCareListener {
public:
    JavaSelf self;
    void didReceiveServiceMessage(const std::string &text) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareListener_didReceiveServiceMessage, up.string(text));
    }
    void didReceiveChatClosed(const char *text) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareListener_didReceiveChatClosed, text ? up.string(text) : (jstring) nullptr);
    }
};

class SwigDirector_CustomerCareActivateServiceIQListener : public CustomerCareActivateServiceIQListener {
public:
    JavaSelf self;
    void didReceiveError(int code, const std::string &description) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareActivateServiceIQListener_didReceiveError, (jint) code, up.string(description));
    }
    void didReceiveSuccess(const std::string &operatorID, const std::string &operatorName, const std::string &conversationID,
                           CustomerCareHistory *history) override {
        Upcall up(self);
        if (up.ok()) {
            up.call(M_CustomerCareActivateServiceIQListener_didReceiveSuccess, up.string(operatorID), up.string(operatorName),
                    up.string(conversationID), toHandle(history));
        }
    }
};

class SwigDirector_CustomerCareGetPollIQListener : public CustomerCareGetPollIQListener {
public:
    JavaSelf self;
    void didReceiveError(const std::string &description) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareGetPollIQListener_didReceiveError, up.string(description));
    }
    void didReceivePoll(const std::string &startMessage, const std::string &endMessage, const std::string &pollJson) override {
        Upcall up(self);
        if (up.ok()) {
            up.call(M_CustomerCareGetPollIQListener_didReceivePoll, up.string(startMessage), up.string(endMessage),
                    up.string(pollJson));
        }
    }
};

class SwigDirector_CustomerCareGetHistoryIQListener : public CustomerCareGetHistoryIQListener {
public:
    JavaSelf self;
    void didReceiveError(const std::string &description) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareGetHistoryIQListener_didReceiveError, up.string(description));
    }
    void didReceiveHistory(CustomerCareHistory *history) override {
        Upcall up(self);
        if (up.ok()) up.call(M_CustomerCareGetHistoryIQListener_didReceiveHistory, toHandle(history));
    }
};

} // namespace

// ---------------------------------------------------------------------------------------------
// Module

JNIFN(void, swig_1module_1init)(JNIEnv *env, jclass cls) {
    env->GetJavaVM(&g_vm);
    if (g_jniClass) env->DeleteGlobalRef(g_jniClass);
    g_jniClass = static_cast<jclass>(env->NewGlobalRef(cls));
    for (int i = 0; i < M_COUNT; ++i) {
        g_methods[i] = env->GetStaticMethodID(cls, kDirectorMethods[i].name, kDirectorMethods[i].signature);
        if (!g_methods[i]) return; // NoSuchMethodError is pending
    }
}

// ---------------------------------------------------------------------------------------------
// Director plumbing shared by every listener class: construction, delete, director_connect,
// change_ownership.

#define DIRECTOR_NATIVES(Name, Base)                                                                              \
    JNIFN(jlong, new_1##Name)(JNIEnv *, jclass) { return toHandle<Base>(new SwigDirector_##Name()); }             \
    JNIFN(void, delete_1##Name)(JNIEnv *, jclass, jlong handle) { delete fromHandle<Base>(handle); }              \
    JNIFN(void, Name##_1director_1connect)(JNIEnv * env, jclass, jobject self, jlong handle, jboolean memOwn,     \
                                           jboolean weakGlobal) {                                                 \
        SwigDirector_##Name *director = dynamic_cast<SwigDirector_##Name *>(fromHandle<Base>(handle));            \
        if (director) director->self.connect(env, self, memOwn == JNI_TRUE, weakGlobal == JNI_TRUE);              \
    }                                                                                                             \
    JNIFN(void, Name##_1change_1ownership)(JNIEnv * env, jclass, jobject self, jlong handle, jboolean take) {      \
        SwigDirector_##Name *director = dynamic_cast<SwigDirector_##Name *>(fromHandle<Base>(handle));            \
        if (director) director->self.changeOwnership(env, self, take == JNI_TRUE);                                \
    }

DIRECTOR_NATIVES(ConnectionListener, ConnectionListener)
DIRECTOR_NATIVES(ConversationListener, ConversationListener)
DIRECTOR_NATIVES(ChatStatesListener, ChatStatesListener)
DIRECTOR_NATIVES(MessageListener, MessageListener)
DIRECTOR_NATIVES(StanzaListener, StanzaListener)
DIRECTOR_NATIVES(CustomerCareListener, CustomerCareListener)
DIRECTOR_NATIVES(CustomerCareActivateServiceIQListener, CustomerCareActivateServiceIQListener)
DIRECTOR_NATIVES(CustomerCareGetPollIQListener, CustomerCareGetPollIQListener)
DIRECTOR_NATIVES(CustomerCareGetHistoryIQListener, CustomerCareGetHistoryIQListener)

// Listener subclasses hand their base part to Listener's wrapper.
#define UPCAST(Name)                                                                                              \
    JNIFN(jlong, Name##_1SWIGUpcast)(JNIEnv *, jclass, jlong handle) {                                            \
        return toHandle<Listener>(static_cast<Listener *>(fromHandle<Name>(handle)));                             \
    }

UPCAST(MessageListener)
UPCAST(StanzaListener)
UPCAST(CustomerCareListener)
UPCAST(CustomerCareActivateServiceIQListener)
UPCAST(CustomerCareGetPollIQListener)
UPCAST(CustomerCareGetHistoryIQListener)

JNIFN(jlong, new_1Listener)(JNIEnv *, jclass) { return toHandle(new Listener()); }
JNIFN(void, delete_1Listener)(JNIEnv *, jclass, jlong handle) { delete fromHandle<Listener>(handle); }

// Listener methods called from Java: the base implementations, which do nothing.
#define BASE_METHOD(Name, Method, ...)                                                                            \
    JNIFN(void, Name##_1##Method)(JNIEnv *, jclass, jlong, jobject, __VA_ARGS__) {}                               \
    JNIFN(void, Name##_1##Method##SwigExplicit##Name)(JNIEnv *, jclass, jlong, jobject, __VA_ARGS__) {}
#define BASE_METHOD_NOARGS(Name, Method)                                                                          \
    JNIFN(void, Name##_1##Method)(JNIEnv *, jclass, jlong, jobject) {}                                            \
    JNIFN(void, Name##_1##Method##SwigExplicit##Name)(JNIEnv *, jclass, jlong, jobject) {}

BASE_METHOD(ConversationListener, didReceiveMessage, jstring, jlong, jobject)
BASE_METHOD(ConversationListener, didReceiveDeliveryReceipt, jstring, jlong, jint)
BASE_METHOD(ConnectionListener, connectionDidChangeStatus, jint)
BASE_METHOD(MessageListener, didReceiveError, jstring, jstring)
BASE_METHOD(MessageListener, willSendMessage, jlong, jobject)
BASE_METHOD(MessageListener, didSendMessage, jlong, jobject)
BASE_METHOD(StanzaListener, didReceiveError, jstring)
BASE_METHOD_NOARGS(StanzaListener, didReceiveSuccess)
BASE_METHOD(ChatStatesListener, didStartTyping, jstring)
BASE_METHOD(ChatStatesListener, didStopTyping, jstring)
BASE_METHOD(CustomerCareListener, didReceiveServiceMessage, jstring)
BASE_METHOD(CustomerCareListener, didReceiveChatClosed, jstring)
BASE_METHOD(CustomerCareActivateServiceIQListener, didReceiveError, jint, jstring)
BASE_METHOD(CustomerCareActivateServiceIQListener, didReceiveSuccess, jstring, jstring, jstring, jlong, jobject)
BASE_METHOD(CustomerCareGetPollIQListener, didReceiveError, jstring)
BASE_METHOD(CustomerCareGetPollIQListener, didReceivePoll, jstring, jstring, jstring)
BASE_METHOD(CustomerCareGetHistoryIQListener, didReceiveError, jstring)
BASE_METHOD(CustomerCareGetHistoryIQListener, didReceiveHistory, jlong, jobject)

// ---------------------------------------------------------------------------------------------
// ChatManager

#define MANAGER(handle, none)                                                                                     \
    ChatManager *manager = receiver<ChatManager>(env, handle, "Attempt to dereference null ChatManager");         \
    if (!manager) return none

JNIFN(jlong, ChatManager_1getSharedInstance)(JNIEnv *, jclass) { return toHandle(ChatManager::getSharedInstance()); }

JNIFN(jlong, new_1ChatManager)(JNIEnv *, jclass) { return toHandle(new ChatManager()); }

JNIFN(void, delete_1ChatManager)(JNIEnv *, jclass, jlong handle) { delete fromHandle<ChatManager>(handle); }

JNIFN(jint, ChatManager_1connect)(JNIEnv *env, jclass, jlong handle, jobject, jstring jid, jstring password, jstring host,
                                  jint port, jint tlsMode, jboolean keepAliveTCP) {
    MANAGER(handle, 0);
    return manager->connect(toUtf8(env, jid), toUtf8(env, password), toUtf8(env, host), port, (TLSMode) tlsMode,
                            keepAliveTCP == JNI_TRUE);
}

JNIFN(void, ChatManager_1disconnect)(JNIEnv *env, jclass, jlong handle, jobject) {
    MANAGER(handle, );
    manager->disconnect();
}

JNIFN(jint, ChatManager_1connectionStatus)(JNIEnv *env, jclass, jlong handle, jobject) {
    MANAGER(handle, 0);
    return (jint) manager->connectionStatus();
}

JNIFN(jstring, ChatManager_1userID)(JNIEnv *env, jclass, jlong handle, jobject) {
    MANAGER(handle, nullptr);
    return toJava(env, manager->userID());
}

JNIFN(void, ChatManager_1sendMessageText)(JNIEnv *env, jclass, jlong handle, jobject, jstring text, jstring recipientID,
                                          jboolean isGroup, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendMessageText(toUtf8(env, text), toUtf8(env, recipientID), isGroup == JNI_TRUE,
                             fromHandle<MessageListener>(listener));
}

JNIFN(void, ChatManager_1sendChatStateStartTyping_1_1SWIG_10)(JNIEnv *env, jclass, jlong handle, jobject, jstring recipientID,
                                                              jboolean forced) {
    MANAGER(handle, );
    manager->sendChatStateStartTyping(toUtf8(env, recipientID), forced == JNI_TRUE);
}

JNIFN(void, ChatManager_1sendChatStateStartTyping_1_1SWIG_11)(JNIEnv *env, jclass, jlong handle, jobject, jstring recipientID) {
    MANAGER(handle, );
    manager->sendChatStateStartTyping(toUtf8(env, recipientID));
}

JNIFN(void, ChatManager_1sendChatStateStopTyping)(JNIEnv *env, jclass, jlong handle, jobject, jstring recipientID) {
    MANAGER(handle, );
    manager->sendChatStateStopTyping(toUtf8(env, recipientID));
}

JNIFN(void, ChatManager_1sendCustomerCareActivateService)(JNIEnv *env, jclass, jlong handle, jobject, jstring serviceID,
                                                          jstring groupID, jstring conversationID, jstring userInfoJson,
                                                          jstring language, jboolean excludeBotHistory, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendCustomerCareActivateService(toUtf8(env, serviceID), toUtf8(env, groupID), toUtf8(env, conversationID),
                                             toUtf8(env, userInfoJson), toUtf8(env, language), excludeBotHistory == JNI_TRUE,
                                             fromHandle<CustomerCareActivateServiceIQListener>(listener));
}

JNIFN(void, ChatManager_1sendCustomerCareIqChatClose)(JNIEnv *env, jclass, jlong handle, jobject, jstring conversationID,
                                                      jstring operatorID, jstring reason, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendCustomerCareIqChatClose(toUtf8(env, conversationID), toUtf8(env, operatorID), toUtf8(env, reason),
                                         fromHandle<StanzaListener>(listener));
}

JNIFN(void, ChatManager_1sendCustomerCareIQGetPoll)(JNIEnv *env, jclass, jlong handle, jobject, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendCustomerCareIQGetPoll(fromHandle<CustomerCareGetPollIQListener>(listener));
}

JNIFN(void, ChatManager_1sendCustomerCareIQStorePoll)(JNIEnv *env, jclass, jlong handle, jobject, jstring answersJson,
                                                      jstring conversationID, jstring operatorID, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendCustomerCareIQStorePoll(toUtf8(env, answersJson), toUtf8(env, conversationID), toUtf8(env, operatorID),
                                         fromHandle<StanzaListener>(listener));
}

JNIFN(void, ChatManager_1sendCustomerCareIQGetHistory)(JNIEnv *env, jclass, jlong handle, jobject, jstring conversationID,
                                                       jint maxItems, jlong listener, jobject) {
    MANAGER(handle, );
    manager->sendCustomerCareIQGetHistory(toUtf8(env, conversationID), maxItems,
                                          fromHandle<CustomerCareGetHistoryIQListener>(listener));
}

#define LISTENER_SETTER(Kind)                                                                                     \
    JNIFN(void, ChatManager_1set##Kind)(JNIEnv * env, jclass, jlong handle, jobject, jlong listener, jobject) {    \
        MANAGER(handle, );                                                                                          \
        manager->set##Kind(fromHandle<Kind>(listener));                                                           \
    }                                                                                                             \
    JNIFN(void, ChatManager_1remove##Kind)(JNIEnv * env, jclass, jlong handle, jobject) {                          \
        MANAGER(handle, );                                                                                          \
        manager->remove##Kind();                                                                                  \
    }

LISTENER_SETTER(ConnectionListener)
LISTENER_SETTER(ConversationListener)
LISTENER_SETTER(ChatStatesListener)
LISTENER_SETTER(CustomerCareListener)

// ---------------------------------------------------------------------------------------------
// Message

#define MESSAGE(handle, none)                                                                                     \
    Message *message = receiver<Message>(env, handle, "Attempt to dereference null Message");                     \
    if (!message) return none

JNIFN(jstring, Message_1messageID)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, nullptr);
    return toJava(env, message->messageID);
}

JNIFN(jstring, Message_1senderID)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, nullptr);
    return toJava(env, message->senderID);
}

JNIFN(jstring, Message_1recipientID)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, nullptr);
    return toJava(env, message->recipientID);
}

JNIFN(jstring, Message_1text)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, nullptr);
    return toJava(env, message->text);
}

JNIFN(jstring, Message_1senderDisplayName)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, nullptr);
    return toJava(env, message->senderDisplayName);
}

JNIFN(jint, Message_1textType)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, 0);
    return (jint) message->textType;
}

JNIFN(jlong, Message_1timestamp)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, 0);
    return (jlong) message->timestamp;
}

JNIFN(void, Message_1setTimestamp)(JNIEnv *env, jclass, jlong handle, jobject, jlong timestamp) {
    MESSAGE(handle, );
    message->timestamp = timestamp;
}

JNIFN(jlong, Message_1buttons)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, 0);
    return toHandle(&message->buttons);
}

JNIFN(jboolean, Message_1isGroup)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, JNI_FALSE);
    return message->isGroup ? JNI_TRUE : JNI_FALSE;
}

JNIFN(jint, Message_1state)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, 0);
    return (jint) message->state;
}

JNIFN(void, Message_1setState)(JNIEnv *env, jclass, jlong handle, jobject, jint state) {
    MESSAGE(handle, );
    message->state = (MessageState) state;
}

JNIFN(jint, Message_1deliveryReceipt)(JNIEnv *env, jclass, jlong handle, jobject) {
    MESSAGE(handle, 0);
    return (jint) message->deliveryReceipt;
}

JNIFN(void, Message_1setDeliveryReceipt)(JNIEnv *env, jclass, jlong handle, jobject, jint receipt) {
    MESSAGE(handle, );
    message->deliveryReceipt = (DeliveryReceipt) receipt;
}

JNIFN(jlong, new_1Message_1_1SWIG_11)(JNIEnv *, jclass) { return toHandle(new Message()); }

JNIFN(jlong, new_1Message_1_1SWIG_12)(JNIEnv *env, jclass, jlong handle, jobject) {
    Message *other = receiver<Message>(env, handle, "Message const & reference is null");
    return other ? toHandle(new Message(*other)) : 0;
}

JNIFN(void, delete_1Message)(JNIEnv *, jclass, jlong handle) { delete fromHandle<Message>(handle); }

// ---------------------------------------------------------------------------------------------
// Vectors (capacity equals size: see Message and CustomerCareHistory)

template <typename T> std::vector<T> *vectorOf(JNIEnv *env, jlong handle) {
    return receiver<std::vector<T>>(env, handle, "Attempt to dereference null vector");
}

template <typename T> T *elementOf(JNIEnv *env, jlong handle, jint index) {
    std::vector<T> *vector = vectorOf<T>(env, handle);
    if (!vector) return nullptr;
    if (index < 0 || (size_t) index >= vector->size()) {
        throwJava(env, "java/lang/IndexOutOfBoundsException", "vector index out of range");
        return nullptr;
    }
    return &(*vector)[index];
}

JNIFN(jlong, VectorOfMessages_1size)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<Message> *vector = vectorOf<Message>(env, handle);
    return vector ? (jlong) vector->size() : 0;
}

JNIFN(jlong, VectorOfMessages_1capacity)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<Message> *vector = vectorOf<Message>(env, handle);
    return vector ? (jlong) vector->capacity() : 0;
}

JNIFN(jboolean, VectorOfMessages_1isEmpty)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<Message> *vector = vectorOf<Message>(env, handle);
    return (!vector || vector->empty()) ? JNI_TRUE : JNI_FALSE;
}

JNIFN(jlong, VectorOfMessages_1get)(JNIEnv *env, jclass, jlong handle, jobject, jint index) {
    return toHandle(elementOf<Message>(env, handle, index));
}

JNIFN(void, delete_1VectorOfMessages)(JNIEnv *, jclass, jlong handle) { delete fromHandle<std::vector<Message>>(handle); }

JNIFN(jlong, VectorOfStrings_1size)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<std::string> *vector = vectorOf<std::string>(env, handle);
    return vector ? (jlong) vector->size() : 0;
}

JNIFN(jlong, VectorOfStrings_1capacity)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<std::string> *vector = vectorOf<std::string>(env, handle);
    return vector ? (jlong) vector->capacity() : 0;
}

JNIFN(jboolean, VectorOfStrings_1isEmpty)(JNIEnv *env, jclass, jlong handle, jobject) {
    std::vector<std::string> *vector = vectorOf<std::string>(env, handle);
    return (!vector || vector->empty()) ? JNI_TRUE : JNI_FALSE;
}

JNIFN(jstring, VectorOfStrings_1get)(JNIEnv *env, jclass, jlong handle, jobject, jint index) {
    std::string *element = elementOf<std::string>(env, handle, index);
    return element ? toJava(env, *element) : nullptr;
}

JNIFN(void, delete_1VectorOfStrings)(JNIEnv *, jclass, jlong handle) { delete fromHandle<std::vector<std::string>>(handle); }

// ---------------------------------------------------------------------------------------------
// CustomerCareHistory

JNIFN(jlong, CustomerCareHistory_1messages)(JNIEnv *env, jclass, jlong handle, jobject) {
    CustomerCareHistory *history = receiver<CustomerCareHistory>(env, handle, "Attempt to dereference null CustomerCareHistory");
    return history ? toHandle(&history->messages) : 0;
}

JNIFN(jstring, CustomerCareHistory_1conversationID)(JNIEnv *env, jclass, jlong handle, jobject) {
    CustomerCareHistory *history = receiver<CustomerCareHistory>(env, handle, "Attempt to dereference null CustomerCareHistory");
    return history ? toJava(env, history->conversationID) : nullptr;
}

JNIFN(jlong, new_1CustomerCareHistory_1_1SWIG_11)(JNIEnv *env, jclass, jlong handle, jobject) {
    CustomerCareHistory *other = receiver<CustomerCareHistory>(env, handle, "CustomerCareHistory const & reference is null");
    return other ? toHandle(new CustomerCareHistory(*other)) : 0;
}

JNIFN(void, delete_1CustomerCareHistory)(JNIEnv *, jclass, jlong handle) { delete fromHandle<CustomerCareHistory>(handle); }

// ---------------------------------------------------------------------------------------------
// Constants

JNIFN(jint, MessageStateIncoming_1get)(JNIEnv *, jclass) { return MessageStateIncoming; }
JNIFN(jint, MessageStateSending_1get)(JNIEnv *, jclass) { return MessageStateSending; }
JNIFN(jint, MessageStateSent_1get)(JNIEnv *, jclass) { return MessageStateSent; }
JNIFN(jint, MessageStateFailed_1get)(JNIEnv *, jclass) { return MessageStateFailed; }
JNIFN(jint, ERROR_1CODE_1GENERIC_1get)(JNIEnv *, jclass) { return ERROR_CODE_GENERIC; }
JNIFN(jint, ERROR_1CODE_1CANNOT_1SEND_1STANZA_1get)(JNIEnv *, jclass) { return ERROR_CODE_CANNOT_SEND_STANZA; }
JNIFN(jstring, MESSAGE_1GENERIC_1ERROR_1get)(JNIEnv *env, jclass) { return toJava(env, MESSAGE_GENERIC_ERROR); }
JNIFN(jstring, MESSAGE_1CANNOT_1SEND_1STANZA_1get)(JNIEnv *env, jclass) { return toJava(env, MESSAGE_CANNOT_SEND_STANZA); }
