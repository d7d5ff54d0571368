/*
 * Callback object the native client uses to deliver incoming messages and delivery receipts; a
 * subclass overrides didReceiveMessage and didReceiveDeliveryReceipt and is registered through
 * ChatManager.setConversationListener. The constructor creates a Java-owned native peer and binds
 * it to this instance. delete(), swigDirectorDisconnect and the two ownership methods decide
 * whether that peer is freed from Java or left to native code. Each callback checks getClass() so
 * an override calling super reaches the native base body.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class ConversationListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ConversationListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ConversationListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Zeroes swigCPtr after an optional native delete, so repeated calls and a later finalize() do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_ConversationListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  /**
   * Java gives up freeing the peer; it must then be kept alive on the native side, because
   * delete() only drops the address.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.ConversationListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.ConversationListener_change_ownership(this, swigCPtr, true);
  }

  public ConversationListener() {
    this(StropheWrapperJNI.new_ConversationListener(), true);
    StropheWrapperJNI.ConversationListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveMessage(String fromJID, Message message) {
    // message is passed both as its native address, 0 for null, and as the Java object; a subclass
    // goes through the explicit entry point.
    if (getClass() == ConversationListener.class) StropheWrapperJNI.ConversationListener_didReceiveMessage(swigCPtr, this, fromJID, Message.getCPtr(message), message); else StropheWrapperJNI.ConversationListener_didReceiveMessageSwigExplicitConversationListener(swigCPtr, this, fromJID, Message.getCPtr(message), message);
  }

  /**
   * receipt must not be null, because its swigValue() is read before the native call.
   */
  public void didReceiveDeliveryReceipt(String messageID, long timestamp, DeliveryReceipt receipt) {
    if (getClass() == ConversationListener.class) StropheWrapperJNI.ConversationListener_didReceiveDeliveryReceipt(swigCPtr, this, messageID, timestamp, receipt.swigValue()); else StropheWrapperJNI.ConversationListener_didReceiveDeliveryReceiptSwigExplicitConversationListener(swigCPtr, this, messageID, timestamp, receipt.swigValue());
  }

}
