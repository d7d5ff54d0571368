/*
 * Java side of native message callbacks. The constructor creates the native listener and connects
 * it, so native events can call didReceiveError, willSendMessage and didSendMessage, including
 * overrides in subclasses. Ownership of the native object can move between Java and native code.
 * When native code owns it, delete only zeroes the pointers.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class MessageListener extends Listener {
  private transient long swigCPtr;

  protected MessageListener(long cPtr, boolean cMemoryOwn) {
    super(StropheWrapperJNI.MessageListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MessageListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_MessageListener(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Clearing ownership first makes delete drop the pointers without freeing, which detaches this
   * wrapper from a native object it no longer controls.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.MessageListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.MessageListener_change_ownership(this, swigCPtr, true);
  }

  public MessageListener() {
    this(StropheWrapperJNI.new_MessageListener(), true);
    StropheWrapperJNI.MessageListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveError(String messageID, String description) {
    // An object of exactly MessageListener uses normal native dispatch. Any subclass is routed to
    // the explicit base implementation, so an override that calls super reaches the default
    // behaviour instead of dispatching back into itself.
    if (getClass() == MessageListener.class) StropheWrapperJNI.MessageListener_didReceiveError(swigCPtr, this, messageID, description); else StropheWrapperJNI.MessageListener_didReceiveErrorSwigExplicitMessageListener(swigCPtr, this, messageID, description);
  }

  public void willSendMessage(Message message) {
    if (getClass() == MessageListener.class) StropheWrapperJNI.MessageListener_willSendMessage(swigCPtr, this, Message.getCPtr(message), message); else StropheWrapperJNI.MessageListener_willSendMessageSwigExplicitMessageListener(swigCPtr, this, Message.getCPtr(message), message);
  }

  public void didSendMessage(Message message) {
    if (getClass() == MessageListener.class) StropheWrapperJNI.MessageListener_didSendMessage(swigCPtr, this, Message.getCPtr(message), message); else StropheWrapperJNI.MessageListener_didSendMessageSwigExplicitMessageListener(swigCPtr, this, Message.getCPtr(message), message);
  }

}
