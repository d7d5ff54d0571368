/*
 * Maps native delivery-receipt codes to Java constants and back. Neither constant gives an
 * explicit value, so the counter assigns DeliveryReceiptNone 0 and DeliveryReceiptReceived 1.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum DeliveryReceipt {
  DeliveryReceiptNone,
  DeliveryReceiptReceived;

  public final int swigValue() {
    return swigValue;
  }

  public static DeliveryReceipt swigToEnum(int swigValue) {
    DeliveryReceipt[] swigValues = DeliveryReceipt.class.getEnumConstants();
    // Fast path for when codes equal positions: swigToEnum(1) returns DeliveryReceiptReceived
    // directly. Any other code gets a linear scan, and a code no constant carries, such as 2,
    // throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (DeliveryReceipt swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + DeliveryReceipt.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private DeliveryReceipt() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private DeliveryReceipt(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private DeliveryReceipt(DeliveryReceipt swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
