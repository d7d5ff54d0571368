/*
 * Java side of the native customer-care failure codes, mapping each int to a constant and back.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum CustomerCareFailureReason {
  FailureReasonGenericError,
  FailureReasonSlotNotAvailable,
  FailureReasonCannotAssignOperator;

  public final int swigValue() {
    return swigValue;
  }

  public static CustomerCareFailureReason swigToEnum(int swigValue) {
    CustomerCareFailureReason[] swigValues = CustomerCareFailureReason.class.getEnumConstants();
    // Values equal positions here, so swigToEnum(1) returns FailureReasonSlotNotAvailable on the
    // fast path; 3 or -1 fails both checks and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CustomerCareFailureReason swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CustomerCareFailureReason.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CustomerCareFailureReason() {
    // The three constants use this constructor and get 0, 1 and 2 from the counter in declaration
    // order.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CustomerCareFailureReason(int swigValue) {
    this.swigValue = swigValue;
    // An explicit value resets the counter, so the next default constant continues from it, e.g.
    // 10 then 11.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CustomerCareFailureReason(CustomerCareFailureReason swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Kept in a nested class because enum constructors cannot touch the enum's own non-constant
   * statics; it starts at 0 when first used.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
