/*
 * Numbers TextTypePlain as 0 and TextTypeHTML as 1, and swigToEnum converts an int code back into
 * its constant.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public enum TextType {
  TextTypePlain,
  TextTypeHTML;

  public final int swigValue() {
    return swigValue;
  }

  public static TextType swigToEnum(int swigValue) {
    TextType[] swigValues = TextType.class.getEnumConstants();
    // The index lookup works because codes match positions; any value other than 0 or 1 falls
    // through to the search and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TextType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TextType.class + " with value " + swigValue);
  }

  /**
   * Each constant takes the counter's next value, so reordering the constants would change which
   * int maps to which type.
   */
  @SuppressWarnings("unused")
  private TextType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TextType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TextType(TextType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
