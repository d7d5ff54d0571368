/*
 * Callback object through which the native client reports connection status changes; a subclass
 * overrides connectionDidChangeStatus and is registered with ChatManager.setConnectionListener. It
 * follows the same lifecycle as the other listeners: the constructor creates and binds a native
 * peer, ownership decides whether delete() frees it, and the getClass() check picks the dispatch
 * path.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class ConnectionListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ConnectionListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ConnectionListener obj) {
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
        StropheWrapperJNI.delete_ConnectionListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.ConnectionListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.ConnectionListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * The native peer is created owned by Java, and the current swigCMemOwn is passed when binding
   * so both sides agree on who frees it.
   */
  public ConnectionListener() {
    this(StropheWrapperJNI.new_ConnectionListener(), true);
    StropheWrapperJNI.ConnectionListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void connectionDidChangeStatus(ConnectionStatus status) {
    // status must not be null, because swigValue() is read to send the int across; subclasses take
    // the explicit entry point so a super call does not loop back to the override.
    if (getClass() == ConnectionListener.class) StropheWrapperJNI.ConnectionListener_connectionDidChangeStatus(swigCPtr, this, status.swigValue()); else StropheWrapperJNI.ConnectionListener_connectionDidChangeStatusSwigExplicitConnectionListener(swigCPtr, this, status.swigValue());
  }

}
