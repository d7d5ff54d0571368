/*
 * Java side of a native customer-care callback object. Constructing one creates the native
 * listener and connects it, so native events can reach Java overrides of its two callbacks. It
 * keeps its own pointer alongside the upcast base pointer held by Listener, and ownership can be
 * handed to native code or taken back.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class CustomerCareListener extends Listener {
  private transient long swigCPtr;

  protected CustomerCareListener(long cPtr, boolean cMemoryOwn) {
    super(StropheWrapperJNI.CustomerCareListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CustomerCareListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The native object is freed only when owned, and the flag is cleared first, so the following
   * super.delete finds it false and just zeroes the base pointer instead of freeing a second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_CustomerCareListener(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.CustomerCareListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.CustomerCareListener_change_ownership(this, swigCPtr, true);
  }

  public CustomerCareListener() {
    this(StropheWrapperJNI.new_CustomerCareListener(), true);
    // Must come after this(...), because the connect call needs swigCPtr already set.
    StropheWrapperJNI.CustomerCareListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveServiceMessage(String message) {
    if (getClass() == CustomerCareListener.class) StropheWrapperJNI.CustomerCareListener_didReceiveServiceMessage(swigCPtr, this, message); else StropheWrapperJNI.CustomerCareListener_didReceiveServiceMessageSwigExplicitCustomerCareListener(swigCPtr, this, message);
  }

  public void didReceiveChatClosed(String message) {
    if (getClass() == CustomerCareListener.class) StropheWrapperJNI.CustomerCareListener_didReceiveChatClosed(swigCPtr, this, message); else StropheWrapperJNI.CustomerCareListener_didReceiveChatClosedSwigExplicitCustomerCareListener(swigCPtr, this, message);
  }

}
