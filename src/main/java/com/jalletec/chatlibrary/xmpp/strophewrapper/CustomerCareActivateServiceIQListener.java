/*
 * Receives the result of ChatManager.sendCustomerCareActivateService: either an error code with
 * text, or the operator, conversation and history of the opened session. It extends Listener,
 * keeping its own native address while the superclass holds the address converted to the base
 * type. Construction creates a Java-owned native peer and binds it for callbacks. delete() frees
 * the derived peer when owned, then lets the superclass clean up its own address.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class CustomerCareActivateServiceIQListener extends Listener {
  /**
   * Holds the address of the derived native type; the superclass keeps the upcast address, which
   * can differ, so each side passes its own pointer.
   */
  private transient long swigCPtr;

  protected CustomerCareActivateServiceIQListener(long cPtr, boolean cMemoryOwn) {
    // The pointer is converted to the base type before reaching Listener, so base-class native
    // calls receive the address they expect.
    super(StropheWrapperJNI.CustomerCareActivateServiceIQListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CustomerCareActivateServiceIQListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The inherited swigCMemOwn is cleared before super.delete(), so the base cleanup no longer sees
   * this wrapper as the owner once the derived peer is freed.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_CustomerCareActivateServiceIQListener(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * With ownership cleared first, the following delete() zeroes both addresses without freeing the
   * native peer.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.CustomerCareActivateServiceIQListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.CustomerCareActivateServiceIQListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * Binding runs after the super constructor has stored the upcast address and this one has stored
   * swigCPtr.
   */
  public CustomerCareActivateServiceIQListener() {
    this(StropheWrapperJNI.new_CustomerCareActivateServiceIQListener(), true);
    StropheWrapperJNI.CustomerCareActivateServiceIQListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveError(int code, String message) {
    if (getClass() == CustomerCareActivateServiceIQListener.class) StropheWrapperJNI.CustomerCareActivateServiceIQListener_didReceiveError(swigCPtr, this, code, message); else StropheWrapperJNI.CustomerCareActivateServiceIQListener_didReceiveErrorSwigExplicitCustomerCareActivateServiceIQListener(swigCPtr, this, code, message);
  }

  /**
   * history goes over as its native address, 0 for null, alongside the Java object; subclasses use
   * the explicit entry point so super calls do not re-enter the override.
   */
  public void didReceiveSuccess(String operatorID, String operatorName, String conversationID, CustomerCareHistory history) {
    if (getClass() == CustomerCareActivateServiceIQListener.class) StropheWrapperJNI.CustomerCareActivateServiceIQListener_didReceiveSuccess(swigCPtr, this, operatorID, operatorName, conversationID, CustomerCareHistory.getCPtr(history), history); else StropheWrapperJNI.CustomerCareActivateServiceIQListener_didReceiveSuccessSwigExplicitCustomerCareActivateServiceIQListener(swigCPtr, this, operatorID, operatorName, conversationID, CustomerCareHistory.getCPtr(history), history);
  }

}
