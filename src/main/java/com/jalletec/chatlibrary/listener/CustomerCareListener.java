/*
 * Delivers customer-care events: service text, an operator poll with its start and finish status
 * messages, a URL to open, the two Geolab prompts, and chat closure. Wrapper re-dispatches every
 * call through Utils.runOnUiThread and drops it if the wrapped listener is null when the Runnable
 * runs. No event is filtered, reordered or transformed on the way.
 */
package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.util.Utils;

public interface CustomerCareListener {
    void onServiceMessage(String textMessage);

    void onOperatorPoll(String startStatusMessage, String finishStatusMessage, CustomerCarePoll poll);

    void onLinkUrlToOpen(String url);

    void onEnableGeolabTypeRightTownReceived();

    void onEnableGeolabTypeRightStreetReceived(String jsonDataTown);

    void onChatClosed(String text);

    class Wrapper implements CustomerCareListener {
        CustomerCareListener listener;

        public Wrapper(CustomerCareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceMessage(final String message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onServiceMessage(message);
                }
            });
        }

        @Override
        public void onOperatorPoll(final String startStatusMessage, final String finishStatusMessage, final CustomerCarePoll poll) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onOperatorPoll(startStatusMessage, finishStatusMessage, poll);
                }
            });
        }

        @Override
        public void onLinkUrlToOpen(final String url) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onLinkUrlToOpen(url);
                }
            });
        }

        @Override
        public void onEnableGeolabTypeRightTownReceived() {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onEnableGeolabTypeRightTownReceived();
                }
            });
        }

        @Override
        public void onEnableGeolabTypeRightStreetReceived(final String jsonDataTown) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onEnableGeolabTypeRightStreetReceived(jsonDataTown);
                }
            });
        }

        @Override
        public void onChatClosed(final String text) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onChatClosed(text);
                }
            });
        }
    }
}
