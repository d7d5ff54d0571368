/*
 * Callback object the native chat code invokes when a peer starts or stops typing; Java code
 * subclasses it and overrides didStartTyping and didStopTyping. The constructor creates the native
 * peer and links it back to this Java object, so native events reach the overrides. Ownership of
 * the native peer can move between Java and native code through the release and take methods, and
 * delete() frees it only while Java owns it.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class ChatStatesListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ChatStatesListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ChatStatesListener obj) {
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
        StropheWrapperJNI.delete_ChatStatesListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so the following delete() only zeroes the address and leaves the
   * native peer alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    this.delete();
  }

  /**
   * After this, delete() and finalize() no longer free the native peer, and the native side is
   * told it now holds it.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    StropheWrapperJNI.ChatStatesListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    StropheWrapperJNI.ChatStatesListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * The director_connect call must come after the native object exists, since it needs swigCPtr to
   * bind the native peer to this Java instance.
   */
  public ChatStatesListener() {
    this(StropheWrapperJNI.new_ChatStatesListener(), true);
    StropheWrapperJNI.ChatStatesListener_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

  public void didStartTyping(String fromJID) {
    // A plain ChatStatesListener dispatches through the native virtual call, while a subclass, for
    // example one calling super.didStartTyping, goes through the explicit entry point to the
    // native base body instead of dispatching back into its own override.
    if (getClass() == ChatStatesListener.class) StropheWrapperJNI.ChatStatesListener_didStartTyping(swigCPtr, this, fromJID); else StropheWrapperJNI.ChatStatesListener_didStartTypingSwigExplicitChatStatesListener(swigCPtr, this, fromJID);
  }

  public void didStopTyping(String fromJID) {
    if (getClass() == ChatStatesListener.class) StropheWrapperJNI.ChatStatesListener_didStopTyping(swigCPtr, this, fromJID); else StropheWrapperJNI.ChatStatesListener_didStopTypingSwigExplicitChatStatesListener(swigCPtr, this, fromJID);
  }

}
