/*
 * Java handle for a native vector of Message objects. It keeps the native pointer and an ownership
 * flag, and forwards each list operation to StropheWrapperJNI along with itself. The public
 * constructors create owning handles.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class VectorOfMessages {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VectorOfMessages(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VectorOfMessages obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * A second call finds the pointer at 0 and does nothing. A non-owning handle only forgets its
   * pointer and leaves the native memory alone. finalize relies on this as a fallback.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        StropheWrapperJNI.delete_VectorOfMessages(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VectorOfMessages() {
    this(StropheWrapperJNI.new_VectorOfMessages__SWIG_0(), true);
  }

  public VectorOfMessages(long n) {
    this(StropheWrapperJNI.new_VectorOfMessages__SWIG_1(n), true);
  }

  public long size() {
    return StropheWrapperJNI.VectorOfMessages_size(swigCPtr, this);
  }

  public long capacity() {
    return StropheWrapperJNI.VectorOfMessages_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    StropheWrapperJNI.VectorOfMessages_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return StropheWrapperJNI.VectorOfMessages_isEmpty(swigCPtr, this);
  }

  public void clear() {
    StropheWrapperJNI.VectorOfMessages_clear(swigCPtr, this);
  }

  public void add(Message x) {
    StropheWrapperJNI.VectorOfMessages_add(swigCPtr, this, Message.getCPtr(x), x);
  }

  /**
   * Passes false as the ownership flag, so the returned handle does not claim the vector's
   * element.
   */
  public Message get(int i) {
    return new Message(StropheWrapperJNI.VectorOfMessages_get(swigCPtr, this, i), false);
  }

  public void set(int i, Message val) {
    StropheWrapperJNI.VectorOfMessages_set(swigCPtr, this, i, Message.getCPtr(val), val);
  }

}
