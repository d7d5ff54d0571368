/*
 * Carries the outcome of an activation: onSuccess with a conversation id, or onError with a
 * numeric code and a description. Wrapper adapts any implementation so that each call is re-posted
 * through Utils.runOnUiThread before it reaches that implementation.
 */
package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.util.Utils;

public interface ActivateServiceListener {
    void onSuccess(String conversationId);

    void onError(int errorCode, String errorDescription);

    /**
     * The anonymous Runnable captures the arguments, so they are final. The null test runs inside
     * the Runnable, so a null wrapped listener turns every call into a no-op.
     */
    class Wrapper implements ActivateServiceListener {

        ActivateServiceListener listener;

        public Wrapper(ActivateServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(final String conversationId) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onSuccess(conversationId);
                }
            });
        }

        @Override
        public void onError(final int errorCode, final String errorDescription) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onError(errorCode, errorDescription);
                }
            });
        }
    }
}
