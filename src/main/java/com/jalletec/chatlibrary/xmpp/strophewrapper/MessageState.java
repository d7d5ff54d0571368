/*
 * Maps native message-state codes to Java constants. Each constant's code is read from native code
 * when the enum initializes, so the values need not be 0 to 3.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum MessageState {
  MessageStateIncoming(StropheWrapperJNI.MessageStateIncoming_get()),
  MessageStateSending(StropheWrapperJNI.MessageStateSending_get()),
  MessageStateSent(StropheWrapperJNI.MessageStateSent_get()),
  MessageStateFailed(StropheWrapperJNI.MessageStateFailed_get());

  public final int swigValue() {
    return swigValue;
  }

  public static MessageState swigToEnum(int swigValue) {
    MessageState[] swigValues = MessageState.class.getEnumConstants();
    // A code that matches its own position, for example code 2 at index 2, is returned at once.
    // Otherwise every constant is scanned, and a code none of them carries throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (MessageState swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + MessageState.class + " with value " + swigValue);
  }

  private MessageState() {
    this.swigValue = SwigNext.next++;
  }

  private MessageState(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private MessageState(MessageState swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
