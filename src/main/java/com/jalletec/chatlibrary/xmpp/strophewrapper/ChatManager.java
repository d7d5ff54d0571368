package com.jalletec.chatlibrary.xmpp.strophewrapper;

/**
 * Java handle for a native chat manager; every call forwards swigCPtr to the native side.
 */
public class ChatManager {
  /**
   * Native object address; it is 0 once deleted.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object on delete.
   */
  protected transient boolean swigCMemOwn;

  protected ChatManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ChatManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent, so a finalizer and an explicit call cannot both free the object.
   * Ownership is cleared before the native delete, and the address is zeroed even for wrappers
   * that do not own it.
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
   * Returns null when the native side has no instance. The wrapper never owns the shared object,
   * so deleting or finalizing it leaves that object alive. Each call builds a new wrapper.
   */
  public static ChatManager getSharedInstance() {
    long cPtr = StropheWrapperJNI.ChatManager_getSharedInstance();
    return (cPtr == 0) ? null : new ChatManager(cPtr, false);
  }

  /**
   * This wrapper owns the new native object and frees it on delete or finalization.
   */
  public ChatManager() {
    this(StropheWrapperJNI.new_ChatManager(), true);
  }

  /**
   * Throws IllegalArgumentException if the native side reports a status value this enum lacks.
   */
  public ConnectionStatus connectionStatus() {
    return ConnectionStatus.swigToEnum(StropheWrapperJNI.ChatManager_connectionStatus(swigCPtr, this));
  }

  public String userID() {
    return StropheWrapperJNI.ChatManager_userID(swigCPtr, this);
  }

  /**
   * A null listener is passed as address 0. No Java reference to the listener is kept here, so the
   * caller must hold it for as long as callbacks are wanted.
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
   * tlsMode must not be null, because its swigValue() is read before the native call.
   */
  public int connect(String jid, String pass, String server, int port, TLSMode tlsMode, boolean verifyHost) {
    return StropheWrapperJNI.ChatManager_connect(swigCPtr, this, jid, pass, server, port, tlsMode.swigValue(), verifyHost);
  }

  public void disconnect() {
    StropheWrapperJNI.ChatManager_disconnect(swigCPtr, this);
  }

  public void sendMessageText(String to, String text, boolean isTypeChat, MessageListener messageListener) {
    StropheWrapperJNI.ChatManager_sendMessageText(swigCPtr, this, to, text, isTypeChat, MessageListener.getCPtr(messageListener), messageListener);
  }

  public void sendChatStateStartTyping(String to, boolean isTypeChat) {
    StropheWrapperJNI.ChatManager_sendChatStateStartTyping__SWIG_0(swigCPtr, this, to, isTypeChat);
  }

  /**
   * Uses the separate native overload that takes no isTypeChat argument.
   */
  public void sendChatStateStartTyping(String to) {
    StropheWrapperJNI.ChatManager_sendChatStateStartTyping__SWIG_1(swigCPtr, this, to);
  }

  public void sendChatStateStopTyping(String to) {
    StropheWrapperJNI.ChatManager_sendChatStateStopTyping(swigCPtr, this, to);
  }

  public void setCustomerCareListener(CustomerCareListener _listener) {
    StropheWrapperJNI.ChatManager_setCustomerCareListener(swigCPtr, this, CustomerCareListener.getCPtr(_listener), _listener);
  }

  public void removeCustomerCareListener() {
    StropheWrapperJNI.ChatManager_removeCustomerCareListener(swigCPtr, this);
  }

  public void sendCustomerCareActivateService(String serviceProviderJID, String serviceID, String op, String deptID, String initialQuestion, boolean isRequest, CustomerCareActivateServiceIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareActivateService(swigCPtr, this, serviceProviderJID, serviceID, op, deptID, initialQuestion, isRequest, CustomerCareActivateServiceIQListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIqChatClose(String serviceProviderJID, String op, String chatID, StanzaListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIqChatClose(swigCPtr, this, serviceProviderJID, op, chatID, StanzaListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIQGetPoll(CustomerCareGetPollIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQGetPoll(swigCPtr, this, CustomerCareGetPollIQListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIQStorePoll(String pollId, String question, String answer, StanzaListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQStorePoll(swigCPtr, this, pollId, question, answer, StanzaListener.getCPtr(iqListener), iqListener);
  }

  public void sendCustomerCareIQGetHistory(String serviceProviderJID, int maxItems, CustomerCareGetHistoryIQListener iqListener) {
    StropheWrapperJNI.ChatManager_sendCustomerCareIQGetHistory(swigCPtr, this, serviceProviderJID, maxItems, CustomerCareGetHistoryIQListener.getCPtr(iqListener), iqListener);
  }

}
