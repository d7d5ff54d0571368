/*
 * Declares the static native entry points through which this package's wrapper classes reach the
 * StropheWrapper native library. It also holds the static callback methods that native code calls
 * to reach Java listener objects. Calls on a native object pass its pointer as a long together
 * with the Java wrapper that holds it. The long values returned by constructors and getters are
 * native pointers that wrapper classes such as VectorOfMessages keep and later pass back. Requests
 * that take a listener, such as sending a message or a customer-care query, get their answers
 * through the SwigDirector_ methods here, which turn pointers and ints back into Java objects and
 * enums.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

/**
 * Package-private, so only classes in this package, such as VectorOfMessages, call these methods
 * directly; its only state is the library loaded by the static block below.
 */
class StropheWrapperJNI {
  /**
   * Methods on a native object take its pointer as a long followed by its Java wrapper. Passing
   * the wrapper as a JNI argument keeps it reachable for the whole call, so a finalizer such as
   * VectorOfMessages.finalize cannot free the native object while native code still uses it.
   * connect gives back its result as a raw int.
   */
  public final static native int ChatManager_connect(long jarg1, ChatManager jarg1_, String jarg2, String jarg3, String jarg4, int jarg5, int jarg6, boolean jarg7);
  public final static native void ChatManager_disconnect(long jarg1, ChatManager jarg1_);
  /**
   * The long and MessageListener pair is the listener's native pointer and its wrapper; the
   * outcome comes back through the SwigDirector_MessageListener_ methods below: willSendMessage,
   * didSendMessage or didReceiveError.
   */
  public final static native void ChatManager_sendMessageText(long jarg1, ChatManager jarg1_, String jarg2, String jarg3, boolean jarg4, long jarg5, MessageListener jarg6);
  /**
   * Two native forms of one call, told apart by suffix: _0 takes an extra boolean and _1 leaves it
   * out.
   */
  public final static native void ChatManager_sendChatStateStartTyping__SWIG_0(long jarg1, ChatManager jarg1_, String jarg2, boolean jarg3);
  public final static native void ChatManager_sendChatStateStartTyping__SWIG_1(long jarg1, ChatManager jarg1_, String jarg2);
  public final static native void ChatManager_sendChatStateStopTyping(long jarg1, ChatManager jarg1_, String jarg2);
  /**
   * Replies reach the CustomerCareActivateServiceIQListener through its SwigDirector_ callbacks:
   * an int code and text on error, or three strings and a CustomerCareHistory on success.
   */
  public final static native void ChatManager_sendCustomerCareActivateService(long jarg1, ChatManager jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, boolean jarg7, long jarg8, CustomerCareActivateServiceIQListener jarg9);
  /**
   * This call and sendCustomerCareIQStorePoll report through a StanzaListener, which has only a
   * success and an error callback, so no data comes back beyond an error string.
   */
  public final static native void ChatManager_sendCustomerCareIqChatClose(long jarg1, ChatManager jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StanzaListener jarg6);
  /**
   * Takes no request arguments besides the listener; the poll arrives as three strings through
   * didReceivePoll.
   */
  public final static native void ChatManager_sendCustomerCareIQGetPoll(long jarg1, ChatManager jarg1_, long jarg2, CustomerCareGetPollIQListener jarg3);
  public final static native void ChatManager_sendCustomerCareIQStorePoll(long jarg1, ChatManager jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, StanzaListener jarg6);
  /**
   * The history arrives through didReceiveHistory as a CustomerCareHistory wrapping a native
   * pointer, or as null when that pointer is 0.
   */
  public final static native void ChatManager_sendCustomerCareIQGetHistory(long jarg1, ChatManager jarg1_, String jarg2, int jarg3, long jarg4, CustomerCareGetHistoryIQListener jarg5);
  /**
   * Each set/remove pair handles one listener kind; the remove form takes only the manager, not
   * the listener to drop.
   */
  public final static native void ChatManager_setConnectionListener(long jarg1, ChatManager jarg1_, long jarg2, ConnectionListener jarg3);
  public final static native void ChatManager_removeConnectionListener(long jarg1, ChatManager jarg1_);
  public final static native void ChatManager_setConversationListener(long jarg1, ChatManager jarg1_, long jarg2, ConversationListener jarg3);
  public final static native void ChatManager_removeConversationListener(long jarg1, ChatManager jarg1_);
  public final static native void ChatManager_setChatStatesListener(long jarg1, ChatManager jarg1_, long jarg2, ChatStatesListener jarg3);
  public final static native void ChatManager_removeChatStatesListener(long jarg1, ChatManager jarg1_);
  public final static native void ChatManager_setCustomerCareListener(long jarg1, ChatManager jarg1_, long jarg2, CustomerCareListener jarg3);
  public final static native void ChatManager_removeCustomerCareListener(long jarg1, ChatManager jarg1_);
  public final static native int ChatManager_connectionStatus(long jarg1, ChatManager jarg1_);
  public final static native String ChatManager_userID(long jarg1, ChatManager jarg1_);
  /**
   * Returns a pointer to a native ChatManager obtained from the library, as opposed to
   * new_ChatManager, which constructs a new one.
   */
  public final static native long ChatManager_getSharedInstance();
  /**
   * Frees the native ChatManager at the pointer; wrappers call delete_ methods only for memory
   * they own, as VectorOfMessages.delete shows.
   */
  public final static native void delete_ChatManager(long jarg1);
  /**
   * Called from native code to deliver an event to the Java listener jself. A pointer of 0 becomes
   * null; any other pointer is wrapped in a Message built with false, the value VectorOfMessages
   * takes as cMemoryOwn, so that wrapper does not own the native message.
   */
  public static void SwigDirector_ConversationListener_didReceiveMessage(ConversationListener jself, String jarg1, long jarg2) {
    jself.didReceiveMessage(jarg1, (jarg2 == 0) ? null : new Message(jarg2, false));
  }
  /**
   * jarg2 is passed on as a plain long, not wrapped, and the receipt int becomes a DeliveryReceipt
   * through swigToEnum; in the enums shown here that call throws IllegalArgumentException for a
   * value with no constant, which would surface inside this callback.
   */
  public static void SwigDirector_ConversationListener_didReceiveDeliveryReceipt(ConversationListener jself, String jarg1, long jarg2, int jarg3) {
    jself.didReceiveDeliveryReceipt(jarg1, jarg2, DeliveryReceipt.swigToEnum(jarg3));
  }
  /**
   * Each listener method has a plain entry and a SwigExplicit entry with the same arguments. The
   * plain one dispatches through the native object. The explicit one runs the native base
   * implementation directly, so a Java override that falls back to the default does not loop back
   * into itself.
   */
  public final static native void ConversationListener_didReceiveMessage(long jarg1, ConversationListener jarg1_, String jarg2, long jarg3, Message jarg3_);
  public final static native void ConversationListener_didReceiveMessageSwigExplicitConversationListener(long jarg1, ConversationListener jarg1_, String jarg2, long jarg3, Message jarg3_);
  public final static native void ConversationListener_didReceiveDeliveryReceipt(long jarg1, ConversationListener jarg1_, String jarg2, long jarg3, int jarg4);
  public final static native void ConversationListener_didReceiveDeliveryReceiptSwigExplicitConversationListener(long jarg1, ConversationListener jarg1_, String jarg2, long jarg3, int jarg4);
  /**
   * Creates a native ConversationListener and returns its pointer. director_connect ties that
   * native object to its Java wrapper so native events reach the SwigDirector_ methods, and
   * change_ownership moves ownership between the Java and native sides.
   */
  public final static native long new_ConversationListener();
  public final static native void delete_ConversationListener(long jarg1);
  public final static native void ConversationListener_change_ownership(ConversationListener jarg1_, long jarg1, boolean jarg2);
  public final static native void ConversationListener_director_connect(ConversationListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  /**
   * Same int-to-enum step as for the delivery receipt, here producing a ConnectionStatus before
   * the listener sees it.
   */
  public static void SwigDirector_ConnectionListener_connectionDidChangeStatus(ConnectionListener jself, int jarg1) {
    jself.connectionDidChangeStatus(ConnectionStatus.swigToEnum(jarg1));
  }
  public final static native void ConnectionListener_connectionDidChangeStatus(long jarg1, ConnectionListener jarg1_, int jarg2);
  public final static native void ConnectionListener_connectionDidChangeStatusSwigExplicitConnectionListener(long jarg1, ConnectionListener jarg1_, int jarg2);
  public final static native long new_ConnectionListener();
  public final static native void delete_ConnectionListener(long jarg1);
  public final static native void ConnectionListener_change_ownership(ConnectionListener jarg1_, long jarg1, boolean jarg2);
  public final static native void ConnectionListener_director_connect(ConnectionListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  /**
   * Both error strings reach the listener unchanged; only Message arguments are converted.
   */
  public static void SwigDirector_MessageListener_didReceiveError(MessageListener jself, String jarg1, String jarg2) {
    jself.didReceiveError(jarg1, jarg2);
  }
  /**
   * willSendMessage and didSendMessage apply the same 0-to-null rule and non-owning Message
   * wrapping as didReceiveMessage.
   */
  public static void SwigDirector_MessageListener_willSendMessage(MessageListener jself, long jarg1) {
    jself.willSendMessage((jarg1 == 0) ? null : new Message(jarg1, false));
  }
  public static void SwigDirector_MessageListener_didSendMessage(MessageListener jself, long jarg1) {
    jself.didSendMessage((jarg1 == 0) ? null : new Message(jarg1, false));
  }
  public final static native void MessageListener_didReceiveError(long jarg1, MessageListener jarg1_, String jarg2, String jarg3);
  public final static native void MessageListener_didReceiveErrorSwigExplicitMessageListener(long jarg1, MessageListener jarg1_, String jarg2, String jarg3);
  /**
   * Returns the pointer to the native base-class part of a MessageListener. Only MessageListener,
   * StanzaListener, CustomerCareListener and the three CustomerCare IQ listeners have such a
   * conversion here; ConversationListener, ConnectionListener and ChatStatesListener have none.
   */
  public final static native long MessageListener_SWIGUpcast(long jarg1);
  public final static native void MessageListener_willSendMessage(long jarg1, MessageListener jarg1_, long jarg2, Message jarg2_);
  public final static native void MessageListener_willSendMessageSwigExplicitMessageListener(long jarg1, MessageListener jarg1_, long jarg2, Message jarg2_);
  public final static native void MessageListener_didSendMessage(long jarg1, MessageListener jarg1_, long jarg2, Message jarg2_);
  public final static native void MessageListener_didSendMessageSwigExplicitMessageListener(long jarg1, MessageListener jarg1_, long jarg2, Message jarg2_);
  public final static native long new_MessageListener();
  public final static native void delete_MessageListener(long jarg1);
  public final static native void MessageListener_change_ownership(MessageListener jarg1_, long jarg1, boolean jarg2);
  public final static native void MessageListener_director_connect(MessageListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  /**
   * StanzaListener callbacks carry at most an error string; success has no payload.
   */
  public static void SwigDirector_StanzaListener_didReceiveError(StanzaListener jself, String jarg1) {
    jself.didReceiveError(jarg1);
  }
  public static void SwigDirector_StanzaListener_didReceiveSuccess(StanzaListener jself) {
    jself.didReceiveSuccess();
  }
  public final static native void StanzaListener_didReceiveError(long jarg1, StanzaListener jarg1_, String jarg2);
  public final static native void StanzaListener_didReceiveErrorSwigExplicitStanzaListener(long jarg1, StanzaListener jarg1_, String jarg2);
  public final static native long StanzaListener_SWIGUpcast(long jarg1);
  public final static native void StanzaListener_didReceiveSuccess(long jarg1, StanzaListener jarg1_);
  public final static native void StanzaListener_didReceiveSuccessSwigExplicitStanzaListener(long jarg1, StanzaListener jarg1_);
  public final static native long new_StanzaListener();
  public final static native void delete_StanzaListener(long jarg1);
  public final static native void StanzaListener_change_ownership(StanzaListener jarg1_, long jarg1, boolean jarg2);
  public final static native void StanzaListener_director_connect(StanzaListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  /**
   * Typing events pass a single string through unchanged.
   */
  public static void SwigDirector_ChatStatesListener_didStartTyping(ChatStatesListener jself, String jarg1) {
    jself.didStartTyping(jarg1);
  }
  public static void SwigDirector_ChatStatesListener_didStopTyping(ChatStatesListener jself, String jarg1) {
    jself.didStopTyping(jarg1);
  }
  public final static native void ChatStatesListener_didStartTyping(long jarg1, ChatStatesListener jarg1_, String jarg2);
  public final static native void ChatStatesListener_didStartTypingSwigExplicitChatStatesListener(long jarg1, ChatStatesListener jarg1_, String jarg2);
  public final static native void ChatStatesListener_didStopTyping(long jarg1, ChatStatesListener jarg1_, String jarg2);
  public final static native void ChatStatesListener_didStopTypingSwigExplicitChatStatesListener(long jarg1, ChatStatesListener jarg1_, String jarg2);
  public final static native long new_ChatStatesListener();
  public final static native void delete_ChatStatesListener(long jarg1);
  public final static native void ChatStatesListener_change_ownership(ChatStatesListener jarg1_, long jarg1, boolean jarg2);
  public final static native void ChatStatesListener_director_connect(ChatStatesListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  /**
   * The MessageState values are read from the native library at run time, so the Java side follows
   * the native definitions instead of fixing the numbers itself.
   */
  public final static native int MessageStateIncoming_get();
  public final static native int MessageStateSending_get();
  public final static native int MessageStateSent_get();
  public final static native int MessageStateFailed_get();
  /**
   * Constructs a separate native ChatManager, unlike ChatManager_getSharedInstance above.
   */
  public final static native long new_ChatManager();
  /**
   * Message accessors each read one field through the message pointer. Text type, state and
   * delivery receipt cross as ints, the timestamp as a long, and buttons as a native pointer
   * rather than a Java object.
   */
  public final static native String Message_messageID(long jarg1, Message jarg1_);
  public final static native String Message_senderID(long jarg1, Message jarg1_);
  public final static native String Message_recipientID(long jarg1, Message jarg1_);
  public final static native String Message_text(long jarg1, Message jarg1_);
  public final static native String Message_senderDisplayName(long jarg1, Message jarg1_);
  public final static native int Message_textType(long jarg1, Message jarg1_);
  public final static native long Message_timestamp(long jarg1, Message jarg1_);
  public final static native long Message_buttons(long jarg1, Message jarg1_);
  /**
   * Only the timestamp, state and delivery receipt have setters; the other fields are read-only
   * from Java.
   */
  public final static native void Message_setTimestamp(long jarg1, Message jarg1_, long jarg2);
  public final static native boolean Message_isGroup(long jarg1, Message jarg1_);
  public final static native int Message_state(long jarg1, Message jarg1_);
  public final static native void Message_setState(long jarg1, Message jarg1_, int jarg2);
  public final static native int Message_deliveryReceipt(long jarg1, Message jarg1_);
  public final static native void Message_setDeliveryReceipt(long jarg1, Message jarg1_, int jarg2);
  /**
   * Three constructors: _0 takes one long argument, _1 takes none, and _2 copies an existing
   * Message given by pointer and wrapper.
   */
  public final static native long new_Message__SWIG_0(long jarg1);
  public final static native long new_Message__SWIG_1();
  public final static native long new_Message__SWIG_2(long jarg1, Message jarg1_);
  public final static native void delete_Message(long jarg1);
  /**
   * add and set pass the element's pointer and wrapper, while get returns only a pointer that the
   * caller has to wrap.
   */
  public final static native void VectorOfMessages_add(long jarg1, VectorOfMessages jarg1_, long jarg2, Message jarg2_);
  /**
   * Sizes, capacities and reserve counts are longs, but get and set take int indices, so elements
   * past the int range cannot be addressed.
   */
  public final static native long VectorOfMessages_size(long jarg1, VectorOfMessages jarg1_);
  public final static native long VectorOfMessages_capacity(long jarg1, VectorOfMessages jarg1_);
  public final static native void VectorOfMessages_reserve(long jarg1, VectorOfMessages jarg1_, long jarg2);
  public final static native boolean VectorOfMessages_isEmpty(long jarg1, VectorOfMessages jarg1_);
  public final static native void VectorOfMessages_clear(long jarg1, VectorOfMessages jarg1_);
  public final static native long VectorOfMessages_get(long jarg1, VectorOfMessages jarg1_, int jarg2);
  public final static native void VectorOfMessages_set(long jarg1, VectorOfMessages jarg1_, int jarg2, long jarg3, Message jarg3_);
  public final static native long new_VectorOfMessages__SWIG_0();
  public final static native long new_VectorOfMessages__SWIG_1(long jarg1);
  public final static native void delete_VectorOfMessages(long jarg1);
  /**
   * Unlike with VectorOfMessages, strings cross as Java String values, so get returns a String
   * directly and no element pointer is exposed.
   */
  public final static native void VectorOfStrings_add(long jarg1, VectorOfStrings jarg1_, String jarg2);
  public final static native long VectorOfStrings_size(long jarg1, VectorOfStrings jarg1_);
  public final static native long VectorOfStrings_capacity(long jarg1, VectorOfStrings jarg1_);
  public final static native void VectorOfStrings_reserve(long jarg1, VectorOfStrings jarg1_, long jarg2);
  public final static native boolean VectorOfStrings_isEmpty(long jarg1, VectorOfStrings jarg1_);
  public final static native void VectorOfStrings_clear(long jarg1, VectorOfStrings jarg1_);
  public final static native String VectorOfStrings_get(long jarg1, VectorOfStrings jarg1_, int jarg2);
  public final static native void VectorOfStrings_set(long jarg1, VectorOfStrings jarg1_, int jarg2, String jarg3);
  public final static native long new_VectorOfStrings__SWIG_0();
  public final static native long new_VectorOfStrings__SWIG_1(long jarg1);
  public final static native void delete_VectorOfStrings(long jarg1);
  /**
   * Service messages and chat-closed notices each carry one string to the CustomerCareListener.
   */
  public static void SwigDirector_CustomerCareListener_didReceiveServiceMessage(CustomerCareListener jself, String jarg1) {
    jself.didReceiveServiceMessage(jarg1);
  }
  public static void SwigDirector_CustomerCareListener_didReceiveChatClosed(CustomerCareListener jself, String jarg1) {
    jself.didReceiveChatClosed(jarg1);
  }
  public final static native void CustomerCareListener_didReceiveServiceMessage(long jarg1, CustomerCareListener jarg1_, String jarg2);
  public final static native void CustomerCareListener_didReceiveServiceMessageSwigExplicitCustomerCareListener(long jarg1, CustomerCareListener jarg1_, String jarg2);
  public final static native void CustomerCareListener_didReceiveChatClosed(long jarg1, CustomerCareListener jarg1_, String jarg2);
  public final static native void CustomerCareListener_didReceiveChatClosedSwigExplicitCustomerCareListener(long jarg1, CustomerCareListener jarg1_, String jarg2);
  public final static native long CustomerCareListener_SWIGUpcast(long jarg1);
  public final static native void CustomerCareListener_change_ownership(CustomerCareListener jarg1_, long jarg1, boolean jarg2);
  public final static native void CustomerCareListener_director_connect(CustomerCareListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  public final static native long new_CustomerCareListener();
  public final static native void delete_CustomerCareListener(long jarg1);
  /**
   * messages returns a native pointer, not a Java object; conversationID returns a String.
   */
  public final static native long CustomerCareHistory_messages(long jarg1, CustomerCareHistory jarg1_);
  public final static native String CustomerCareHistory_conversationID(long jarg1, CustomerCareHistory jarg1_);
  /**
   * _0 builds a history from two longs and a String; _1 copies an existing history.
   */
  public final static native long new_CustomerCareHistory__SWIG_0(long jarg1, long jarg2, String jarg3);
  public final static native long new_CustomerCareHistory__SWIG_1(long jarg1, CustomerCareHistory jarg1_);
  public final static native void delete_CustomerCareHistory(long jarg1);
  /**
   * This error callback receives an int code along with its text, unlike the other listeners here,
   * whose error callbacks take only strings.
   */
  public static void SwigDirector_CustomerCareActivateServiceIQListener_didReceiveError(CustomerCareActivateServiceIQListener jself, int jarg1, String jarg2) {
    jself.didReceiveError(jarg1, jarg2);
  }
  /**
   * The three strings pass through unchanged. The history pointer follows the same rule as
   * messages: 0 gives null, and anything else gives a wrapper built with false.
   */
  public static void SwigDirector_CustomerCareActivateServiceIQListener_didReceiveSuccess(CustomerCareActivateServiceIQListener jself, String jarg1, String jarg2, String jarg3, long jarg4) {
    jself.didReceiveSuccess(jarg1, jarg2, jarg3, (jarg4 == 0) ? null : new CustomerCareHistory(jarg4, false));
  }
  public final static native void CustomerCareActivateServiceIQListener_didReceiveError(long jarg1, CustomerCareActivateServiceIQListener jarg1_, int jarg2, String jarg3);
  public final static native void CustomerCareActivateServiceIQListener_didReceiveErrorSwigExplicitCustomerCareActivateServiceIQListener(long jarg1, CustomerCareActivateServiceIQListener jarg1_, int jarg2, String jarg3);
  public final static native long CustomerCareActivateServiceIQListener_SWIGUpcast(long jarg1);
  public final static native void CustomerCareActivateServiceIQListener_didReceiveSuccess(long jarg1, CustomerCareActivateServiceIQListener jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, CustomerCareHistory jarg5_);
  public final static native void CustomerCareActivateServiceIQListener_didReceiveSuccessSwigExplicitCustomerCareActivateServiceIQListener(long jarg1, CustomerCareActivateServiceIQListener jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, CustomerCareHistory jarg5_);
  public final static native void CustomerCareActivateServiceIQListener_change_ownership(CustomerCareActivateServiceIQListener jarg1_, long jarg1, boolean jarg2);
  public final static native void CustomerCareActivateServiceIQListener_director_connect(CustomerCareActivateServiceIQListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  public final static native long new_CustomerCareActivateServiceIQListener();
  public final static native void delete_CustomerCareActivateServiceIQListener(long jarg1);
  public static void SwigDirector_CustomerCareGetPollIQListener_didReceiveError(CustomerCareGetPollIQListener jself, String jarg1) {
    jself.didReceiveError(jarg1);
  }
  /**
   * The poll arrives as three separate strings rather than as a native object.
   */
  public static void SwigDirector_CustomerCareGetPollIQListener_didReceivePoll(CustomerCareGetPollIQListener jself, String jarg1, String jarg2, String jarg3) {
    jself.didReceivePoll(jarg1, jarg2, jarg3);
  }
  public final static native void CustomerCareGetPollIQListener_didReceiveError(long jarg1, CustomerCareGetPollIQListener jarg1_, String jarg2);
  public final static native void CustomerCareGetPollIQListener_didReceiveErrorSwigExplicitCustomerCareGetPollIQListener(long jarg1, CustomerCareGetPollIQListener jarg1_, String jarg2);
  public final static native long CustomerCareGetPollIQListener_SWIGUpcast(long jarg1);
  public final static native void CustomerCareGetPollIQListener_didReceivePoll(long jarg1, CustomerCareGetPollIQListener jarg1_, String jarg2, String jarg3, String jarg4);
  public final static native void CustomerCareGetPollIQListener_didReceivePollSwigExplicitCustomerCareGetPollIQListener(long jarg1, CustomerCareGetPollIQListener jarg1_, String jarg2, String jarg3, String jarg4);
  public final static native void CustomerCareGetPollIQListener_change_ownership(CustomerCareGetPollIQListener jarg1_, long jarg1, boolean jarg2);
  public final static native void CustomerCareGetPollIQListener_director_connect(CustomerCareGetPollIQListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  public final static native long new_CustomerCareGetPollIQListener();
  public final static native void delete_CustomerCareGetPollIQListener(long jarg1);
  public static void SwigDirector_CustomerCareGetHistoryIQListener_didReceiveError(CustomerCareGetHistoryIQListener jself, String jarg1) {
    jself.didReceiveError(jarg1);
  }
  /**
   * The history pointer gets the same 0-to-null handling as in the activate-service success
   * callback.
   */
  public static void SwigDirector_CustomerCareGetHistoryIQListener_didReceiveHistory(CustomerCareGetHistoryIQListener jself, long jarg1) {
    jself.didReceiveHistory((jarg1 == 0) ? null : new CustomerCareHistory(jarg1, false));
  }
  public final static native void CustomerCareGetHistoryIQListener_didReceiveError(long jarg1, CustomerCareGetHistoryIQListener jarg1_, String jarg2);
  public final static native void CustomerCareGetHistoryIQListener_didReceiveErrorSwigExplicitCustomerCareGetHistoryIQListener(long jarg1, CustomerCareGetHistoryIQListener jarg1_, String jarg2);
  public final static native long CustomerCareGetHistoryIQListener_SWIGUpcast(long jarg1);
  public final static native void CustomerCareGetHistoryIQListener_didReceiveHistory(long jarg1, CustomerCareGetHistoryIQListener jarg1_, long jarg2, CustomerCareHistory jarg2_);
  public final static native void CustomerCareGetHistoryIQListener_didReceiveHistorySwigExplicitCustomerCareGetHistoryIQListener(long jarg1, CustomerCareGetHistoryIQListener jarg1_, long jarg2, CustomerCareHistory jarg2_);
  public final static native void CustomerCareGetHistoryIQListener_change_ownership(CustomerCareGetHistoryIQListener jarg1_, long jarg1, boolean jarg2);
  public final static native void CustomerCareGetHistoryIQListener_director_connect(CustomerCareGetHistoryIQListener jarg1_, long jarg1, boolean jarg2, boolean jarg3);
  public final static native long new_CustomerCareGetHistoryIQListener();
  public final static native void delete_CustomerCareGetHistoryIQListener(long jarg1);
  /**
   * Error codes and messages are read from native constants at run time, so Java uses the native
   * values without repeating them.
   */
  public final static native int ERROR_CODE_CANNOT_SEND_STANZA_get();
  public final static native int ERROR_CODE_GENERIC_get();
  public final static native String MESSAGE_CANNOT_SEND_STANZA_get();
  public final static native String MESSAGE_GENERIC_ERROR_get();
  /**
   * Frees and creates native Listener objects.
   */
  public final static native void delete_Listener(long jarg1);
  public final static native long new_Listener();
    static {
    	// Runs once, when the class is first initialised, so the library is loaded before any
    	// native method here can be called. If the library cannot be found, loadLibrary throws
    	// UnsatisfiedLinkError, initialisation fails, and later uses of the class fail too.
    	System.loadLibrary( "StropheWrapper" );
      // Must come after loadLibrary because it is itself a native method of that library.
      swig_module_init();
    }
    /**
     * Private, so the static block above is its only caller.
     */
    private final static native void swig_module_init();
}
