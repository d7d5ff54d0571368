package com.jalletec.chatlibrary.xmpp.strophewrapper;

/**
 * Wraps a native string vector, such as a message's button labels. swigCMemOwn decides whether
 * delete frees the native memory.
 */
public class VectorOfStrings {
  /**
   * Address of the native vector; 0 once delete has run.
   */
  private transient long swigCPtr;
  /**
   * False for a vector owned elsewhere; delete then only drops the pointer.
   */
  protected transient boolean swigCMemOwn;

  protected VectorOfStrings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VectorOfStrings obj) {
    // Null maps to the 0 pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Safe to call twice. The flag is cleared and the pointer zeroed, so finalize after an explicit
   * delete frees nothing again.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared before the native free, so no later call frees it again.
        swigCMemOwn = false;
        StropheWrapperJNI.delete_VectorOfStrings(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VectorOfStrings() {
    // A vector made here owns its native memory.
    this(StropheWrapperJNI.new_VectorOfStrings__SWIG_0(), true);
  }

  public VectorOfStrings(long n) {
    // A vector made here owns its native memory.
    this(StropheWrapperJNI.new_VectorOfStrings__SWIG_1(n), true);
  }

  public long size() {
    return StropheWrapperJNI.VectorOfStrings_size(swigCPtr, this);
  }

  public long capacity() {
    return StropheWrapperJNI.VectorOfStrings_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    StropheWrapperJNI.VectorOfStrings_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return StropheWrapperJNI.VectorOfStrings_isEmpty(swigCPtr, this);
  }

  public void clear() {
    StropheWrapperJNI.VectorOfStrings_clear(swigCPtr, this);
  }

  public void add(String x) {
    StropheWrapperJNI.VectorOfStrings_add(swigCPtr, this, x);
  }

  /**
   * The string is copied out of the native vector, so it stays valid after the vector is gone.
   */
  public String get(int i) {
    return StropheWrapperJNI.VectorOfStrings_get(swigCPtr, this, i);
  }

  public void set(int i, String val) {
    StropheWrapperJNI.VectorOfStrings_set(swigCPtr, this, i, val);
  }

}
