/*
 * Base wrapper that holds the upcast native pointer for the listener subclasses. Each subclass
 * frees its own native object first and then calls delete here, which frees only if it still owns
 * the object.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class Listener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Listener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Listener obj) {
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
        StropheWrapperJNI.delete_Listener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Listener() {
    this(StropheWrapperJNI.new_Listener(), true);
  }

}
