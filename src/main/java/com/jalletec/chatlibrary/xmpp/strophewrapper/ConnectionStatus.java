/*
 * Java side of the native connection state codes, mapping each int to a constant and back.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum ConnectionStatus {
  ConnectionStatusNotConnected,
  ConnectionStatusConnected,
  ConnectionStatusConnecting,
  ConnectionStatusFailed,
  ConnectionStatusConnectionLost;

  public final int swigValue() {
    return swigValue;
  }

  public static ConnectionStatus swigToEnum(int swigValue) {
    ConnectionStatus[] swigValues = ConnectionStatus.class.getEnumConstants();
    // The fast path indexes by value, for example swigToEnum(3) returns ConnectionStatusFailed
    // directly; the loop covers any constant whose value differs from its position, and 7 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ConnectionStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ConnectionStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ConnectionStatus() {
    // Constants here use this constructor, so they get 0 through 4 in declaration order from the
    // shared counter.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ConnectionStatus(int swigValue) {
    this.swigValue = swigValue;
    // An explicit value moves the counter, so a following default constant gets one more, e.g. 5
    // then 6.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ConnectionStatus(ConnectionStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Enum constructors may not read the enum's own non-constant static fields, so the counter lives
   * in this nested class, which is initialized on first use at 0.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
