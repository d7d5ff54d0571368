/*
 * Wraps a native chat message, built from a stanza handle, empty, or as a copy of another message;
 * it exposes read accessors, three setters and enum conversions. Each call passes the raw pointer
 * together with this wrapper, which keeps the wrapper reachable during the native call, so
 * finalize cannot free the message mid-call. Native memory is released once, by delete or
 * finalization, when this wrapper owns it.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class Message {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Message(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Message obj) {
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
        StropheWrapperJNI.delete_Message(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Message(SWIGTYPE_p_xmpp_stanza_t stanza) {
    this(StropheWrapperJNI.new_Message__SWIG_0(SWIGTYPE_p_xmpp_stanza_t.getCPtr(stanza)), true);
  }

  public Message() {
    this(StropheWrapperJNI.new_Message__SWIG_1(), true);
  }

  public String messageID() {
    return StropheWrapperJNI.Message_messageID(swigCPtr, this);
  }

  public String senderID() {
    return StropheWrapperJNI.Message_senderID(swigCPtr, this);
  }

  public String senderDisplayName() {
    return StropheWrapperJNI.Message_senderDisplayName(swigCPtr, this);
  }

  public String recipientID() {
    return StropheWrapperJNI.Message_recipientID(swigCPtr, this);
  }

  public long timestamp() {
    return StropheWrapperJNI.Message_timestamp(swigCPtr, this);
  }

  public boolean isGroup() {
    return StropheWrapperJNI.Message_isGroup(swigCPtr, this);
  }

  public String text() {
    return StropheWrapperJNI.Message_text(swigCPtr, this);
  }

  /**
   * The false flag means the returned vector wrapper is not marked as owner of the native buttons.
   */
  public VectorOfStrings buttons() {
    return new VectorOfStrings(StropheWrapperJNI.Message_buttons(swigCPtr, this), false);
  }

  /**
   * The native int becomes an enum through swigToEnum, which throws IllegalArgumentException for a
   * code that no constant carries.
   */
  public MessageState state() {
    return MessageState.swigToEnum(StropheWrapperJNI.Message_state(swigCPtr, this));
  }

  public DeliveryReceipt deliveryReceipt() {
    return DeliveryReceipt.swigToEnum(StropheWrapperJNI.Message_deliveryReceipt(swigCPtr, this));
  }

  public TextType textType() {
    return TextType.swigToEnum(StropheWrapperJNI.Message_textType(swigCPtr, this));
  }

  /**
   * A null state throws NullPointerException in Java before any native call is made.
   */
  public void setState(MessageState state) {
    StropheWrapperJNI.Message_setState(swigCPtr, this, state.swigValue());
  }

  public void setTimestamp(long timestamp) {
    StropheWrapperJNI.Message_setTimestamp(swigCPtr, this, timestamp);
  }

  public void setDeliveryReceipt(DeliveryReceipt deliveryReceipt) {
    StropheWrapperJNI.Message_setDeliveryReceipt(swigCPtr, this, deliveryReceipt.swigValue());
  }

  /**
   * This wrapper owns the native object that the copy call returns, so that object is freed by
   * this wrapper's own delete.
   */
  public Message(Message message) {
    this(StropheWrapperJNI.new_Message__SWIG_2(Message.getCPtr(message), message), true);
  }

}
