package com.jalletec.chatlibrary.listener;

import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.util.Utils;

public interface CustomerCareListener {
    void onServiceMessage(String textMessage);

    void onOperatorPoll(String startStatusMessage, String finishStatusMessage, CustomerCarePoll poll);

    void onLinkUrlToOpen(String campaignId);

    void onEnableGeolabTypeRightTownReceived();

    void onEnableGeolabTypeRightStreetReceived(String townName);

    void onChatClosed(String text);

    /**
     * Re-posts each customer care callback onto the UI thread and forwards it to the wrapped
     * listener. Passing null builds a wrapper that swallows every event, which lets callers skip
     * separate null checks.
     */
    class Wrapper implements CustomerCareListener {
        CustomerCareListener listener;

        public Wrapper(CustomerCareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceMessage(final String message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    // The null check runs inside the runnable, so it sees the field value at
                    // delivery time.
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
        public void onLinkUrlToOpen(final String campaignId) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onLinkUrlToOpen(campaignId);
                }
            });
        }

        /**
         * Takes no arguments, so nothing needs capturing; only the delivery thread changes.
         */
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
        public void onEnableGeolabTypeRightStreetReceived(final String townName) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onEnableGeolabTypeRightStreetReceived(townName);
                }
            });
        }

        /**
         * The parameter is named message but is passed through unchanged as the interface's text
         * argument.
         */
        @Override
        public void onChatClosed(final String message) {
            Utils.runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onChatClosed(message);
                }
            });
        }
    }
}
