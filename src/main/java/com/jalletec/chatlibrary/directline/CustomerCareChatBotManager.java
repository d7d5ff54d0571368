/*
 * Extends the base chat bot manager with a customer-care flow. Activating or reconnecting first
 * stores the service, source and user info, then hands off to the base class. When the web socket
 * opens on a new conversation, a trigger message carrying that data in its channel data is posted,
 * and the conversation status becomes ACTIVE or FAILED depending on the reply. Incoming
 * activities, and the last activity set on reconnect, are checked for flags and fields that are
 * forwarded to an optional customer-care listener. The listener is also told about end of
 * conversation and is cleared on reset.
 */
package com.jalletec.chatlibrary.directline;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.directlineclient.api.ConversationsApi;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.ChannelAccount;
import com.jalletec.directlineclient.model.ChannelData;
import com.jalletec.directlineclient.model.MessageData;
import com.jalletec.directlineclient.model.ResourceResponse;
import com.jalletec.directlineclient.model.UserInfo;

import java.util.UUID;

import timber.log.Timber;

public class CustomerCareChatBotManager extends ChatBotManager {

    /**
     * Optional; every use checks it for null first, and reset clears it.
     */
    private CustomerCareBotConversationListener mCustomerCareBotConversationListener;
    /**
     * Data from the latest activate or reconnect call. The new-conversation branch of
     * onWebSocketOpened reads it to build the trigger, so it must be set before that branch runs.
     */
    private ActivateDataHolder mActivateDataHolder;

    public CustomerCareChatBotManager(final String userId,
                                      final String userName) {
        super(userId, userName);
    }

    public void setCustomerCareBotConversationListener(CustomerCareBotConversationListener customerCareBotConversationListener) {
        this.mCustomerCareBotConversationListener = customerCareBotConversationListener;
    }

    /**
     * The holder is replaced before activateConversation starts, so the trigger sent later carries
     * these values and not those of an earlier call.
     */
    public void activateCustomerCareConversation(String directLineSecret,
                                                 final String service,
                                                 final String source,
                                                 final UserInfo userInfo,
                                                 final BotActivateConversationListener botActivateConversationListener) {
        mActivateDataHolder = new ActivateDataHolder();
        mActivateDataHolder.service = service;
        mActivateDataHolder.source = source;
        mActivateDataHolder.userInfo = userInfo;
        activateConversation(directLineSecret, botActivateConversationListener);
    }

    /**
     * Stores the same data as activation, replacing any earlier holder, then resumes the given
     * conversation id from the given watermark through the base class.
     */
    public void reconnectToCustomerCareConversation(final String directLineSecret,
                                                    final String service,
                                                    final String source,
                                                    final UserInfo userInfo,
                                                    final String conversationId,
                                                    final String watermark,
                                                    final BotActivateConversationListener botActivateConversationListener) {
        mActivateDataHolder = new ActivateDataHolder();
        mActivateDataHolder.service = service;
        mActivateDataHolder.source = source;
        mActivateDataHolder.userInfo = userInfo;
        reconnectToConversation(directLineSecret, conversationId, watermark, botActivateConversationListener);
    }

    /**
     * Builds a message activity sent from the user account, with the customer-care fields in its
     * channel data, and posts it to the conversation. The outcome of the POST is reported to the
     * listener as onSuccess or onError.
     */
    private static void sendActivityCustomerCareTrigger(final ConversationsApi conversationsApi,
                                                        final ChannelAccount userAccount,
                                                        final String conversationId,
                                                        final String service,
                                                        final String source,
                                                        final UserInfo userInfo,
                                                        final BotSendActivityListener botSendActivityListener) {
        final Activity activity = new Activity();
        activity.setType(ACTIVITY_TYPE_MESSAGE);
        // A new random id is made on each call, so a repeated trigger never reuses an id.
        activity.setId(UUID.randomUUID().toString());
        activity.setFrom(userAccount);

        final MessageData messageData = new MessageData();
        messageData.setService(service);
        messageData.setSource(source);
        messageData.setUserInfo(userInfo);
        // Fixed values sent with every trigger, whatever the caller passes.
        messageData.setPlatform("Android");
        messageData.setSdkCompatibility("v4");
        messageData.setGeolab(true);

        final ChannelData channelData = new ChannelData();
        channelData.setMessage(messageData);
        activity.setChannelData(channelData);

        conversationsApi.conversationsPostActivity(conversationId, activity,
                new Response.Listener<ResourceResponse>() {
                    @Override
                    public void onResponse(ResourceResponse response) {
                        botSendActivityListener.onSuccess();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors carry no code here, so the code is ERROR_UNSPECIFIED.
                        botSendActivityListener.onError(ERROR_UNSPECIFIED, error.getMessage());
                    }
                });
    }

    @Override
    protected void onWebSocketOpened(boolean isReconnect,
                                    final ActivitySet lastActivitySet,
                                    BotActivateConversationListener botActivateConversationListener) {
        // On reconnect the base class handles the open first. Then the flags on the bot's last
        // message re-enable the matching Geolab type-right mode, so the UI resumes in the mode the
        // bot last asked for.
        if (isReconnect) {
            super.onWebSocketOpened(isReconnect, lastActivitySet, botActivateConversationListener);
            if (lastActivitySet != null && !lastActivitySet.getActivities().isEmpty()) {
                // Picks the last message the bot sent within the set.
                final Activity lastMessageActivity = Utils.getLastMessageActivityFromBot(lastActivitySet);
                if (lastMessageActivity.getChannelData() != null &&
                        lastMessageActivity.getChannelData().getMessage() != null && mCustomerCareBotConversationListener != null) {
                    final MessageData messageData = lastMessageActivity.getChannelData().getMessage();
                    // Boolean.TRUE.equals treats a null flag as false. City is checked first, so
                    // if both flags are set only the town callback fires.
                    if (Boolean.TRUE.equals(messageData.getGeolabCity())) {
                        mCustomerCareBotConversationListener.onEnableGeolabTypeRightTownReceived();
                    } else if (Boolean.TRUE.equals(messageData.getGeolabStreet())) {
                        mCustomerCareBotConversationListener.onEnableGeolabTypeRightStreetReceived(messageData.getExtra());
                    }
                }
            }
        } else {
            // New conversation: the trigger built from mActivateDataHolder is what starts the
            // customer-care dialogue.
            final ConversationsApi conversationsApi = getConversationApi();
            final ChannelAccount userAccount = getUserAccount();
            final String conversationId = getConversation().getConversationId();
            sendActivityCustomerCareTrigger(conversationsApi, userAccount, conversationId, mActivateDataHolder.service,
                    mActivateDataHolder.source, mActivateDataHolder.userInfo, new BotSendActivityListener() {
                        @Override
                        public void onSuccess() {
                            Timber.d("Trigger activity successfully sent");
                            // The status becomes ACTIVE only once the trigger POST has succeeded,
                            // not when the socket opens.
                            setConversationStatus(ConversationStatus.ACTIVE);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Timber.e("Error sending the trigger activity");
                            // On failure the socket is closed and the activation listener receives
                            // the error before the status is set to FAILED.
                            webSocketClose();
                            botActivateConversationListener.onError(errorCode, errorMessage);
                            setConversationStatus(ConversationStatus.FAILED);
                        }
                    });

            // This runs right after the POST is queued, not after its reply. The activation
            // listener can therefore get onSuccess and later onError if the trigger fails.
            botActivateConversationListener.onSuccess(getConversation(), lastActivitySet);
        }
    }

    @Override
    protected boolean onMessageReceived(Activity activity) {
        final ChannelData channelData = activity.getChannelData();
        final MessageData messageData = (channelData != null) ? channelData.getMessage() : null;
        if (TextUtils.isEmpty(activity.getText())) {
            // Skips activities whose sender id is the user's own. The chat info id and the link
            // are checked independently, so one activity can fire both callbacks.
            if (!activity.getFrom().getId().equals(getUserAccount().getId()) && messageData != null
                    && mCustomerCareBotConversationListener != null) {
                if (!TextUtils.isEmpty(messageData.getChatInfoId())) {
                    mCustomerCareBotConversationListener.onOrganicChatInfoReceived(messageData.getChatInfoId());
                }
                if (!TextUtils.isEmpty(messageData.getOpenLink())) {
                    mCustomerCareBotConversationListener.onLinkUrlToOpenReceived(messageData.getOpenLink());
                }
            }
            return true; // Message handled here
        } else {
            // Same flag rule as on reconnect: city wins over street. Here there is no check on who
            // sent the activity.
            if (messageData != null && mCustomerCareBotConversationListener != null) {
                if (messageData.getGeolabCity() != null && messageData.getGeolabCity().equals(Boolean.TRUE)) {
                    mCustomerCareBotConversationListener.onEnableGeolabTypeRightTownReceived();
                } else if (messageData.getGeolabStreet() != null && messageData.getGeolabStreet().equals(Boolean.TRUE)) {
                    mCustomerCareBotConversationListener.onEnableGeolabTypeRightStreetReceived(messageData.getExtra());
                }
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // The listener is cleared by a task queued on mExecutor. super.reset then runs on the
        // calling thread, so it may run before the task clears the listener.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mCustomerCareBotConversationListener = null;
            }
        });
        super.reset();
    }

    @Override
    protected void onEndOfConversationReceived() {
        // The event is dropped when no listener is set.
        if (mCustomerCareBotConversationListener != null) {
            mCustomerCareBotConversationListener.onEndOfConversationReceived();
        }
    }

    /**
     * Plain value holder for the trigger data kept between activation and socket open.
     */
    private static class ActivateDataHolder {
        public String service;
        public String source;
        public UserInfo userInfo;
    }
}
