/*
 * Receives the reply to ChatManager.sendCustomerCareIQGetHistory, either an error string or a
 * CustomerCareHistory. It extends Listener and keeps its derived native address, while the
 * superclass stores the upcast one. The constructor creates and binds a Java-owned native peer.
 * delete() frees it when owned, then hands cleanup to the superclass. Callbacks choose the native
 * virtual path for the plain class and the explicit path for subclasses.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class CustomerCareGetHistoryIQListener extends Listener {
  /**
   * Derived-type native address; differs in role from the upcast address held by Listener, and
   * becomes 0 after delete().
   */
  private transient long swigCPtr;

  protected CustomerCareGetHistoryIQListener(long cPtr, boolean cMemoryOwn) {
    // The upcast converts the derived pointer so Listener's own native calls receive a base-type
    // address.
    super(StropheWrapperJNI.CustomerCareGetHistoryIQListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CustomerCareGetHistoryIQListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete and before super.delete(), so the peer is freed
   * at most once across both levels.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_CustomerCareGetHistoryIQListener(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  /**
   * After release, delete() and finalize() stop freeing the native peer, and the native side is
   * told it now owns it.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.CustomerCareGetHistoryIQListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.CustomerCareGetHistoryIQListener_change_ownership(this, swigCPtr, true);
  }

  public CustomerCareGetHistoryIQListener() {
    this(StropheWrapperJNI.new_CustomerCareGetHistoryIQListener(), true);
    StropheWrapperJNI.CustomerCareGetHistoryIQListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveError(String error) {
    if (getClass() == CustomerCareGetHistoryIQListener.class) StropheWrapperJNI.CustomerCareGetHistoryIQListener_didReceiveError(swigCPtr, this, error); else StropheWrapperJNI.CustomerCareGetHistoryIQListener_didReceiveErrorSwigExplicitCustomerCareGetHistoryIQListener(swigCPtr, this, error);
  }

  /**
   * value is sent as its native address, 0 for null, plus the Java object; a subclass calling
   * super reaches the native base body, not its own override.
   */
  public void didReceiveHistory(CustomerCareHistory value) {
    if (getClass() == CustomerCareGetHistoryIQListener.class) StropheWrapperJNI.CustomerCareGetHistoryIQListener_didReceiveHistory(swigCPtr, this, CustomerCareHistory.getCPtr(value), value); else StropheWrapperJNI.CustomerCareGetHistoryIQListener_didReceiveHistorySwigExplicitCustomerCareGetHistoryIQListener(swigCPtr, this, CustomerCareHistory.getCPtr(value), value);
  }

}
