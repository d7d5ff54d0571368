/*
 * Reports success or failure as a pair of callbacks, where the failure carries only a description
 * string. Wrapper relays both through Utils.runOnUiThread and ignores them when the wrapped
 * listener is null.
 */
package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.util.Utils;

public interface SendPollAnswersListener {
    void onSuccess();

    void onError(String error);

    class Wrapper implements SendPollAnswersListener {
        SendPollAnswersListener listener;

        public Wrapper(SendPollAnswersListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onSuccess();
                }
            });
        }

        @Override
        public void onError(final String errorDescription) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onError(errorDescription);
                }
            });
        }
    }
}
