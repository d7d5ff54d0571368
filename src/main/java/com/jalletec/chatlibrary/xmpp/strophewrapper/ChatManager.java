/*
 * Wraps a native chat client object so Java code can connect, send messages, chat states and
 * customer-care requests, and register callback listeners. Every method forwards to
 * StropheWrapperJNI, passing swigCPtr together with this. Each listener argument goes over both as
 * its native address, from getCPtr, and as the Java object itself. The native object lives until
 * delete() runs, either called directly or from finalize(), and only if this wrapper owns it.
 * Listeners are set and removed one kind at a time through matching set/remove pairs.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class ChatManager {
  /**
   * Address of the native object, or 0 once delete() has run; after that, later calls hand 0 to
   * the native side.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper created the native object, so delete() may free it;
   * shared-instance wrappers hold false.
   */
  protected transient boolean swigCMemOwn;

  protected ChatManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to address 0, which is how a null listener or argument reaches the native
   * side.
   */
  protected static long getCPtr(ChatManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the flag is cleared before the native delete, so a second call,
   * or finalize after an explicit call, frees nothing twice, and the pointer is zeroed even when
   * not owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_ChatManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The returned wrapper does not own the shared native object, so calling delete() on it only
   * drops the address; a 0 address from the native side yields null.
   */
  public static ChatManager getSharedInstance() {
    long cPtr = StropheWrapperJNI.ChatManager_getSharedInstance();
    return (cPtr == 0) ? null : new ChatManager(cPtr, false);
  }

  /**
   * Creates a fresh native object owned by this wrapper, separate from the shared instance.
   */
  public ChatManager() {
    this(StropheWrapperJNI.new_ChatManager(), true);
  }

  /**
   * The native int goes through ConnectionStatus.swigToEnum, which throws IllegalArgumentException
   * for a value with no matching constant.
   */
  public ConnectionStatus connectionStatus() {
    return ConnectionStatus.swigToEnum(StropheWrapperJNI.ChatManager_connectionStatus(swigCPtr, this));
  }

  public String userID() {
    return StropheWrapperJNI.ChatManager_userID(swigCPtr, this);
  }

  /**
   * The Java object is passed along with its address, so the native side can call back into it;
   * passing null sends address 0.
   */
  public void setConnectionListener(ConnectionListener _listener) {
    StropheWrapperJNI.ChatManager_setConnectionListener(swigCPtr, this, ConnectionListener.getCPtr(_listener), _listener);
  }

  public void removeConnectionListener() {
    StropheWrapperJNI.ChatManager_removeConnectionListener(swigCPtr, this);
  }

  public void setConversationListener(ConversationListener _listener) {
    StropheWrapperJNI.ChatManager_setConversationListener(swigCPtr, this, ConversationListener.getCPtr(_listener), _listener);
  }

  public void removeConversationListener() {
    StropheWrapperJNI.ChatManager_removeConversationListener(swigCPtr, this);
  }

  public void setChatStatesListener(ChatStatesListener _listener) {
    StropheWrapperJNI.ChatManager_setChatStatesListener(swigCPtr, this, ChatStatesListener.getCPtr(_listener), _listener);
  }

  public void removeChatStatesListener() {
    StropheWrapperJNI.ChatManager_removeChatStatesListener(swigCPtr, this);
  }

  /**
   * tlsMode must not be null, because its swigValue() is read before the native call; the int
   * result comes straight from the native connect.
   */
  public int connect(String jid, String password, String host, int port, TLSMode tlsMode, boolean keepAliveTCP) {
    return StropheWrapperJNI.ChatManager_connect(swigCPtr, this, jid, password, host, port, tlsMode.swigValue(), keepAliveTCP);
  }

  public void disconnect() {
    StropheWrapperJNI.ChatManager_disconnect(swigCPtr, this);
  }

  /**
   * The messageListener is handed over per message, separately from the conversation listener set
   * on the manager.
   */
  public void sendMessageText(String text, String recipientID, boolean isGroup, MessageListener messageListener) {
    StropheWrapperJNI.ChatManager_sendMessageText(swigCPtr, this, text, recipientID, isGroup, MessageListener.getCPtr(messageListener), messageListener);
  }

  public void sendChatStateStartTyping(String recipientID, boolean forced) {
    StropheWrapperJNI.ChatManager_sendChatStateStartTyping__SWIG_0(swigCPtr, this, recipientID, forced);
  }

  /**
   * Uses the separate native overload that takes no forced argument.
   */
  public void sendChatStateStartTyping(String recipientID) {
    StropheWrapperJNI.ChatManager_sendChatStateStartTyping__SWIG_1(swigCPtr, this, recipientID);
  }

  public void sendChatStateStopTyping(String recipientID) {
    StropheWrapperJNI.ChatManager_sendChatStateStopTyping(swigCPtr, this, recipientID);
  }

  public void setCustomerCareListener(CustomerCareListener _listener) {
    StropheWrapperJNI.ChatManager_setCustomerCareListener(swigCPtr, this, CustomerCareListener.getCPtr(_listener), _listener);
  }

  public void removeCustomerCareListener() {
    StropheWrapperJNI.ChatManager_removeCustomerCareListener(swigCPtr, this);
  }

  /**
   * Starts a customer-care session; the outcome comes back through iqListener's didReceiveSuccess
   * or didReceiveError rather than through a return value.
   */
  public void sendCustomerCareActivateService(String serviceID, String groupID, String conversationID, String userInfoJson, String language, boolean excludeBotHistory, CustomerCareActivateServiceIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareActivateService(swigCPtr, this, serviceID, groupID, conversationID, userInfoJson, language, excludeBotHistory, CustomerCareActivateServiceIQListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIqChatClose(String conversationID, String operatorID, String reason, StanzaListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIqChatClose(swigCPtr, this, conversationID, operatorID, reason, StanzaListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIQGetPoll(CustomerCareGetPollIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQGetPoll(swigCPtr, this, CustomerCareGetPollIQListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIQStorePoll(String answersJson, String conversationID, String operatorID, StanzaListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQStorePoll(swigCPtr, this, answersJson, conversationID, operatorID, StanzaListener.getCPtr(iqListener), iqListener);
  }

  /**
   * maxItems is passed through unchecked; the history arrives later in
   * iqListener.didReceiveHistory.
   */
  public void sendCustomerCareIQGetHistory(String conversationID, int maxItems, CustomerCareGetHistoryIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQGetHistory(swigCPtr, this, conversationID, maxItems, CustomerCareGetHistoryIQListener.getCPtr(iqListener), iqListener);
  }

}
