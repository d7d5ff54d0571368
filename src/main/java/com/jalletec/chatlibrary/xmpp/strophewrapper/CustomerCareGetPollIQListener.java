/*
 * Receives the reply to ChatManager.sendCustomerCareIQGetPoll: an error string, or the start
 * message, end message and poll as a JSON string. It extends Listener, keeping the derived native
 * address while the superclass keeps the upcast one. The constructor creates a Java-owned native
 * peer and binds it so native replies reach overridden methods. delete() frees the derived peer
 * when owned, clears the address and then runs the superclass cleanup.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class CustomerCareGetPollIQListener extends Listener {
  private transient long swigCPtr;

  protected CustomerCareGetPollIQListener(long cPtr, boolean cMemoryOwn) {
    // The pointer is upcast for Listener, because base-class native calls need the base-type
    // address.
    super(StropheWrapperJNI.CustomerCareGetPollIQListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CustomerCareGetPollIQListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clearing swigCMemOwn before the native delete makes repeated calls or a later finalize() free
   * nothing twice, and super.delete() then handles the base address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_CustomerCareGetPollIQListener(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Ownership is dropped first so this only detaches the addresses and leaves the native peer
   * allocated.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.CustomerCareGetPollIQListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.CustomerCareGetPollIQListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * Binding uses swigCPtr and swigCMemOwn, so it must follow the delegating constructor that sets
   * them.
   */
  public CustomerCareGetPollIQListener() {
    this(StropheWrapperJNI.new_CustomerCareGetPollIQListener(), true);
    StropheWrapperJNI.CustomerCareGetPollIQListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveError(String error) {
    if (getClass() == CustomerCareGetPollIQListener.class) StropheWrapperJNI.CustomerCareGetPollIQListener_didReceiveError(swigCPtr, this, error); else StropheWrapperJNI.CustomerCareGetPollIQListener_didReceiveErrorSwigExplicitCustomerCareGetPollIQListener(swigCPtr, this, error);
  }

  public void didReceivePoll(String startMessage, String endMessage, String pollJson) {
    // The three strings pass through unchanged; a subclass takes the explicit entry point so a
    // super call does not loop back into its override.
    if (getClass() == CustomerCareGetPollIQListener.class) StropheWrapperJNI.CustomerCareGetPollIQListener_didReceivePoll(swigCPtr, this, startMessage, endMessage, pollJson); else StropheWrapperJNI.CustomerCareGetPollIQListener_didReceivePollSwigExplicitCustomerCareGetPollIQListener(swigCPtr, this, startMessage, endMessage, pollJson);
  }

}
