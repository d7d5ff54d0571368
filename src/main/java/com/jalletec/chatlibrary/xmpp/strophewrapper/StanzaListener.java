/*
 * Java side of native stanza result callbacks, which report either an error message or success.
 * Construction creates the native listener and connects it, so events can reach Java subclasses.
 * It follows the same ownership rules as the other listeners and keeps its own pointer beside the
 * base Listener pointer.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class StanzaListener extends Listener {
  private transient long swigCPtr;

  protected StanzaListener(long cPtr, boolean cMemoryOwn) {
    super(StropheWrapperJNI.StanzaListener_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StanzaListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * If ownership was released to native code, this only zeroes both pointers and leaves the native
   * listener alive.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_StanzaListener(swigCPtr);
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
    StropheWrapperJNI.StanzaListener_change_ownership(this, swigCPtr, false);
  }

  /**
   * Marks this wrapper as owner again, so a later delete or finalize frees the native listener.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.StanzaListener_change_ownership(this, swigCPtr, true);
  }

  public StanzaListener() {
    this(StropheWrapperJNI.new_StanzaListener(), true);
    StropheWrapperJNI.StanzaListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didReceiveError(String message) {
    if (getClass() == StanzaListener.class) StropheWrapperJNI.StanzaListener_didReceiveError(swigCPtr, this, message); else StropheWrapperJNI.StanzaListener_didReceiveErrorSwigExplicitStanzaListener(swigCPtr, this, message);
  }

  public void didReceiveSuccess() {
    if (getClass() == StanzaListener.class) StropheWrapperJNI.StanzaListener_didReceiveSuccess(swigCPtr, this); else StropheWrapperJNI.StanzaListener_didReceiveSuccessSwigExplicitStanzaListener(swigCPtr, this);
  }

}
