/*
 * Wraps a native customer-care history record behind a raw pointer, built either from a stanza
 * handle, a greeting timestamp and a date, or as a copy of another history. Accessors pass the
 * pointer and this wrapper to native calls. The record is freed at most once, by delete or
 * finalization, and only when this wrapper owns it.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class CustomerCareHistory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CustomerCareHistory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CustomerCareHistory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Calling this twice is harmless: the first call zeroes the pointer, so a second call or a later
   * finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_CustomerCareHistory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CustomerCareHistory(SWIGTYPE_p_xmpp_stanza_t stanza, long timestampSentFirstGreeting, String date) {
    this(StropheWrapperJNI.new_CustomerCareHistory__SWIG_0(SWIGTYPE_p_xmpp_stanza_t.getCPtr(stanza), timestampSentFirstGreeting, date), true);
  }

  public String conversationID() {
    return StropheWrapperJNI.CustomerCareHistory_conversationID(swigCPtr, this);
  }

  public VectorOfMessages messages() {
    return new VectorOfMessages(StropheWrapperJNI.CustomerCareHistory_messages(swigCPtr, this), false);
  }

  public CustomerCareHistory(CustomerCareHistory other) {
    this(StropheWrapperJNI.new_CustomerCareHistory__SWIG_1(CustomerCareHistory.getCPtr(other), other), true);
  }

}
