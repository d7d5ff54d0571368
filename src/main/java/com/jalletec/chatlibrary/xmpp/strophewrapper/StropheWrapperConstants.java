/*
 * Error codes and messages are read from native code once, when the interface is initialized, so
 * they match the native values instead of being fixed here.
 */
package com.jalletec.chatlibrary.xmpp.strophewrapper;

public interface StropheWrapperConstants {
  public final static String MESSAGE_CANNOT_SEND_STANZA = StropheWrapperJNI.MESSAGE_CANNOT_SEND_STANZA_get();
  public final static String MESSAGE_GENERIC_ERROR = StropheWrapperJNI.MESSAGE_GENERIC_ERROR_get();
  public final static int ERROR_CODE_GENERIC = StropheWrapperJNI.ERROR_CODE_GENERIC_get();
  public final static int ERROR_CODE_CANNOT_SEND_STANZA = StropheWrapperJNI.ERROR_CODE_CANNOT_SEND_STANZA_get();
}
