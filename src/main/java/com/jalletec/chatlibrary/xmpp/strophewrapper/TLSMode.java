/*
 * Numbers the four TLS modes 0 to 3 in declaration order as int codes, and swigToEnum turns an int
 * code back into its constant.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum TLSMode {
  TLSModeDisabled,
  TLSModeMandatory,
  TLSModeLegacy,
  TLSModeAllowUntrusted;

  public final int swigValue() {
    return swigValue;
  }

  public static TLSMode swigToEnum(int swigValue) {
    TLSMode[] swigValues = TLSMode.class.getEnumConstants();
    // Because each code equals its array index, swigToEnum(2) returns TLSModeLegacy without a
    // search. Otherwise it scans the constants, and an unmatched value such as 7 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TLSMode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TLSMode.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TLSMode() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TLSMode(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TLSMode(TLSMode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum constructor may not read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
