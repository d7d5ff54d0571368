/*
 * Opaque handle for a native stanza pointer that it never frees; getCPtr yields 0 for null.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public class SWIGTYPE_p_xmpp_stanza_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_xmpp_stanza_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_xmpp_stanza_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_xmpp_stanza_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
