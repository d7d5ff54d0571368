/*
 * Runs a customer-care chat session over one of two channels: a bot conversation through
 * CustomerCareChatBotManager, or an operator conversation over XMPP through ChatXmppManager.
 * Activation asks the host's GetActivationDataDelegate for session data, picks the channel and any
 * known conversation ID from the session status, then either starts or reconnects a bot
 * conversation, or opens an XMPP connection whose Connected event sends the activate-service IQ. A
 * bot can hand the user over to an operator; the controller then tears down the bot manager,
 * enters SWITCHING and builds an XMPP manager for the same service. Status changes go to the
 * conversation listener, and CONNECTION_LOST triggers a delayed reconnect or a wait for
 * connectivity. After an operator closes the chat a poll is requested, and its answers are sent
 * while the session is ACTIVE and in POLL, after which the service is deactivated.
 */
package com.jalletec.chatlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalletec.chatlibrary.directline.BotActivateConversationListener;
import com.jalletec.chatlibrary.directline.BotConversationListener;
import com.jalletec.chatlibrary.directline.ChatBotManager;
import com.jalletec.chatlibrary.directline.CustomerCareBotConversationListener;
import com.jalletec.chatlibrary.directline.CustomerCareChatBotManager;
import com.jalletec.chatlibrary.listener.ActivateServiceListener;
import com.jalletec.chatlibrary.listener.ConversationListener;
import com.jalletec.chatlibrary.listener.CustomerCareListener;
import com.jalletec.chatlibrary.listener.SendMessageListener;
import com.jalletec.chatlibrary.listener.SendPollAnswersListener;
import com.jalletec.chatlibrary.model.ChatHistory;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.model.SessionData;
import com.jalletec.chatlibrary.model.UserInfo;
import com.jalletec.chatlibrary.util.CustomerCareUtils;
import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.ChatXmppManager;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ChatStatesListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionStatus;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareActivateServiceIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareGetPollIQListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareHistory;
import com.jalletec.chatlibrary.xmpp.strophewrapper.DeliveryReceipt;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Message;
import com.jalletec.chatlibrary.xmpp.strophewrapper.StanzaListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.TLSMode;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.Conversation;

import java.util.Locale;

import timber.log.Timber;

/**
 * Relies on BaseChatController for getContext, the connectivity check and the connectivity
 * listener. Connectivity events come back through onNetworkConnectivityChange.
 */
public class CustomerCareChatController extends BaseChatController {

    /**
     * Passed as the source of every activation made through the public activateService. It reaches
     * only the bot activation and reconnection calls; the XMPP path never receives it.
     */
    private static final String SOURCE_JALLETEC_MOBILE_CHAT = "tiscalimobilechat";

    /**
     * Public lifecycle reported to the conversation listener. Activation moves IDLE to CONNECTING
     * and success moves it to ACTIVE. CONNECTION_LOST leads, after a short delay, to a reconnect
     * or to WAITING_FOR_CONNECTIVITY. FAILED marks a failed connection or reconnection, and
     * deactivateService returns to IDLE.
     */
    public enum ConversationStatus {
        IDLE,
        CONNECTING,
        ACTIVE,
        CONNECTION_LOST,
        WAITING_FOR_CONNECTIVITY,
        FAILED
    }

    /**
     * Which backend serves the session. It is chosen from the session status on each activation
     * and set to OPERATOR after a successful XMPP activation.
     */
    private enum ActiveChannel {
        OPERATOR,
        BOT
    }

    /**
     * Never reported to listeners. SWITCHING marks a bot-to-operator handover and changes how XMPP
     * activation results are delivered. POLL is entered when an operator poll arrives and is
     * required by sendPollAnswers.
     */
    private enum InternalStatus {
        NORMAL, SWITCHING, POLL
    }

    /**
     * Callback the delegate uses to return either the activation data or an error code and
     * description.
     */
    public interface ActivationDataListener {
        void onActivationDataAvailable(String serviceId, SessionData sessionData, String language, UserInfo userInfo);

        void onError(int code, String description);
    }

    /**
     * Queried on every activation, including the automatic ones made by reactivateService, so each
     * attempt uses the session data the host returns at that moment.
     */
    public interface GetActivationDataDelegate {
        void getActivationData(ActivationDataListener activationDataListener);
    }

    /**
     * Null until setConversationListener is called. Every use below checks for null first.
     */
    private ConversationListener.Wrapper mConversationListener;
    private CustomerCareListener.Wrapper mCustomerCareListener;
    /**
     * Pending result listener for an XMPP-path activation. It is fired at most once, then cleared
     * by fireActivateServiceOnSuccess or fireActivateServiceOnError.
     */
    private ActivateServiceListener.Wrapper mActivateServiceListener;
    /**
     * Set while a bot channel is in use and nulled by resetBotManager. sendMessageText and
     * deactivateService check this manager before the XMPP one.
     */
    private CustomerCareChatBotManager mChatBotManager;
    /**
     * Set while an operator channel is in use and nulled by resetXmppManager. The XMPP callbacks
     * read this field rather than a local, so it must hold the new manager before its connection
     * is started.
     */
    private ChatXmppManager mChatXmppManager;
    private GetActivationDataDelegate mGetActivationDataDelegate;

    /**
     * Filled by a successful activate IQ. Used as the recipient of text messages, poll answers and
     * the chat-close IQ.
     */
    private String mOperatorId;
    private String mOperatorName;
    /**
     * Bot conversation ID or operator chat info ID, depending on the channel. Cleared on each
     * activation, replaced by the ID a successful activate IQ returns, and set to the chat info ID
     * on handover.
     */
    private String mConversationId;

    /**
     * Values from the latest activation. The handover to an operator reuses them to build the XMPP
     * manager.
     */
    private ActivateServiceParams mActivateServiceParams;
    private SessionData mSessionData;
    private UserInfo mUserInfo;
    private ConversationStatus mConversationStatus = ConversationStatus.IDLE;
    private InternalStatus mInternalStatus = InternalStatus.NORMAL;
    /**
     * Null until the first activation. If the session status matches none of the four checked
     * values, the previous value is kept.
     */
    private ActiveChannel mActiveChannel;

    public CustomerCareChatController(Context context, GetActivationDataDelegate getActivationDataDelegate) {
        super(context);
        mGetActivationDataDelegate = getActivationDataDelegate;
    }

    public void setConversationListener(ConversationListener listener) {
        mConversationListener = new ConversationListener.Wrapper(listener);
    }

    public void setCustomerCareListener(CustomerCareListener listener) {
        mCustomerCareListener = new CustomerCareListener.Wrapper(listener);
    }

    /**
     * Does nothing when no delegate was given. Delegate errors reach the caller's listener
     * directly. Delivered data is forwarded to the private overload with the fixed source.
     */
    public void activateService(ActivateServiceListener listener) {
        if (null != mGetActivationDataDelegate) {
            mGetActivationDataDelegate.getActivationData(new ActivationDataListener() {

                @Override
                public void onActivationDataAvailable(String serviceId, SessionData sessionData, String language, UserInfo userInfo) {
                    activateService(serviceId, SOURCE_JALLETEC_MOBILE_CHAT, language, sessionData, userInfo, listener);
                }

                @Override
                public void onError(int code, String description) {
                    listener.onError(code, description);
                }
            });
        }
    }

    /**
     * Returns without calling the listener while the status is ACTIVE or CONNECTING, so
     * overlapping calls cannot start a second connection. Otherwise it maps the session status to
     * a channel. For example, IDLE with the bot enabled gives BOT with no ID, so a new bot
     * conversation is started. WITH_CHATBOT gives BOT with the ID taken from msbfAddress, so the
     * existing conversation is reconnected. WITH_OPERATOR gives OPERATOR with chatInfoId.
     */
    private void activateService(String serviceId, String source, String language,
                                 SessionData sessionData, UserInfo userInfo, ActivateServiceListener listener) {
        if (ConversationStatus.ACTIVE.equals(mConversationStatus) || ConversationStatus.CONNECTING.equals(mConversationStatus)) {
            Timber.d("Skipping activation due to current status: %s", mConversationStatus);
            return;
        }

        // Dereferences sessionData and its chatBotConfig, so neither may be null when activation
        // data is delivered.
        Timber.d("Activating service, user status: %s, bot enabled: %b, operator available: %b",
                sessionData.status,
                sessionData.chatBotConfig.isEnabled,
                sessionData.isOperatorAvailable);
        mActivateServiceParams = new ActivateServiceParams();
        mActivateServiceParams.mServiceId = serviceId;
        mActivateServiceParams.mSource = source;
        mActivateServiceParams.mLanguage = language;
        mSessionData = sessionData;
        mUserInfo = userInfo;
        // Cleared so an ID from an earlier session is never reused. Only the WITH_CHATBOT and
        // WITH_OPERATOR branches supply a new one.
        mConversationId = null;

        final ActivateServiceListener.Wrapper listenerWrapper = new ActivateServiceListener.Wrapper(listener);
        if (SessionData.STATUS_IDLE.equals(mSessionData.status)) {
            if (mSessionData.chatBotConfig.isEnabled) {
                mActiveChannel = ActiveChannel.BOT;
            } else {
                mActiveChannel = ActiveChannel.OPERATOR;
            }
        } else if (SessionData.STATUS_WITH_CHATBOT.equals(mSessionData.status)) {
            mActiveChannel = ActiveChannel.BOT;
            mConversationId = mSessionData.msbfAddress.conversation.id;
        } else if (SessionData.STATUS_PENDING_OPERATOR.equals(mSessionData.status)) {
            mActiveChannel = ActiveChannel.OPERATOR;
        } else if (SessionData.STATUS_WITH_OPERATOR.equals(mSessionData.status)) {
            mActiveChannel = ActiveChannel.OPERATOR;
            mConversationId = mSessionData.chatInfoId;
        }

        // Reset before connecting so a leftover SWITCHING or POLL from an earlier session cannot
        // change how the new results are reported.
        setInternalStatus(InternalStatus.NORMAL);
        // Set before any asynchronous work, so the guard above rejects re-entrant activations from
        // now on.
        setConversationStatus(ConversationStatus.CONNECTING);

        Timber.d("Selected active channel is: %s, available conversation ID: %s", mActiveChannel, mConversationId);
        if (ActiveChannel.BOT.equals(mActiveChannel)) {
            // The XMPP ID serves as the bot user ID and as the display name when the user has
            // none.
            final String userId = mSessionData.xmppConfig.xid;
            String userDisplayName = TextUtils.isEmpty(mUserInfo.getDisplayName()) ? userId : mUserInfo.getDisplayName();
            // An existing bot manager is reset before a new one is created and stored.
            if (null != mChatBotManager) {
                resetBotManager();
            }
            mChatBotManager = setUpBotManager(userId, userDisplayName);
            // An empty or null ID starts a new bot conversation; otherwise the known conversation
            // is resumed.
            if (TextUtils.isEmpty(mConversationId)) {
                mChatBotManager.activateCustomerCareConversation(
                        mSessionData.chatBotConfig.apiKey,
                        mActivateServiceParams.mServiceId,
                        mActivateServiceParams.mSource,
                        mUserInfo,
                        new BotActivateConversationListener() {

                            @Override
                            @SuppressLint("BinaryOperationInTimber")
                            public void onSuccess(final Conversation conversation, final ActivitySet activitySet) {
                                Timber.d("Activation of bot conversation did success. Conversation ID: %s, history: %s",
                                        conversation.getConversationId(),
                                        (activitySet == null ? "null" : (activitySet.getActivities().size() + " item(s)")));
                                // The status becomes ACTIVE before the caller is told. Then
                                // connectivity monitoring is stopped and the history is delivered.
                                // activitySet may be null, as the log line allows.
                                setConversationStatus(ConversationStatus.ACTIVE);
                                listenerWrapper.onSuccess(conversation.getConversationId());
                                stopNetworkConnectivityListener();
                                if (null != mConversationListener) {
                                    mConversationListener.onChatHistory(conversation.getConversationId(), Utils.getChatHistoryFromBot(userId, activitySet));
                                }
                            }

                            @Override
                            public void onError(final int code, final String description) {
                                // This branch leaves mConversationStatus unchanged; any change
                                // comes only through the bot manager's own status callback.
                                Timber.e("Activation of bot conversation did fails, error code: %d, message: %s", code, description);
                                listenerWrapper.onError(code, description);
                                stopNetworkConnectivityListener();
                            }
                        });
            } else {
                mChatBotManager.reconnectToCustomerCareConversation(
                        mSessionData.chatBotConfig.apiKey,
                        mActivateServiceParams.mServiceId,
                        mActivateServiceParams.mSource,
                        mUserInfo,
                        mConversationId,
                        null,
                        new BotActivateConversationListener() {

                            @Override
                            @SuppressLint("BinaryOperationInTimber")
                            public void onSuccess(final Conversation conversation, final ActivitySet activitySet) {
                                Timber.d("Reconnection to bot conversation did success. Conversation ID: %s, history: %s",
                                        conversation.getConversationId(),
                                        (activitySet == null ? "null" : (activitySet.getActivities().size() + " item(s)")));
                                setConversationStatus(ConversationStatus.ACTIVE);
                                listenerWrapper.onSuccess(conversation.getConversationId());
                                stopNetworkConnectivityListener();
                                if (null != mConversationListener) {
                                    mConversationListener.onChatHistory(conversation.getConversationId(), Utils.getChatHistoryFromBot(userId, activitySet));
                                }
                            }

                            @Override
                            public void onError(final int code, final String description) {
                                Timber.e("Reconnection to bot conversation did fails, error code: %d, message: %s", code, description);
                                listenerWrapper.onError(code, description);
                                stopNetworkConnectivityListener();
                            }
                        });
            }
        } else if (ActiveChannel.OPERATOR.equals(mActiveChannel)) {
            // Operator path. The conversation ID may be null here (idle without bot, or pending
            // operator), and bot history is not excluded. The result arrives later through the
            // activate-IQ callbacks.
            mChatXmppManager = setUpXmppManager(
                    mActivateServiceParams.mServiceId,
                    null,
                    mConversationId,
                    false,
                    mUserInfo,
                    mActivateServiceParams.mLanguage);

            startXmppConnection();
            // Kept so those callbacks can report success or failure to this caller exactly once.
            mActivateServiceListener = listenerWrapper;
        }
    }

    /**
     * Acts only while ACTIVE, in POLL and with an XMPP manager present; otherwise nothing is sent
     * and the listener is never called. Answers are serialized to JSON with Gson and sent to the
     * current operator and conversation.
     */
    public void sendPollAnswers(CustomerCarePoll.Answer[] answers, SendPollAnswersListener listener) {
        final SendPollAnswersListener.Wrapper listenerWrapper = new SendPollAnswersListener.Wrapper(listener);
        if (ConversationStatus.ACTIVE.equals(mConversationStatus) && InternalStatus.POLL.equals(mInternalStatus)) {
            final String answersJson = new Gson().toJson(answers);
            if (null != mChatXmppManager) {
                mChatXmppManager.sendCustomerCareIQStorePoll(answersJson, mConversationId, mOperatorId, new StanzaListener() {
                    @Override
                    public void didReceiveSuccess() {
                        Timber.d("Poll answers successfully sent");
                        // The service is deactivated before success is reported, so the listener
                        // already sees IDLE.
                        deactivateService("operator poll answer sent");
                        listenerWrapper.onSuccess();
                    }

                    @Override
                    public void didReceiveError(String description) {
                        // On failure the session stays in POLL, so the answers can be sent again.
                        Timber.d("Poll answers failed to send, error: %s", description);
                        listenerWrapper.onError(description);
                    }
                });
            }
        }
    }

    /**
     * Prefers the bot manager, which is ended and reset at once. With XMPP, a close IQ is sent,
     * and the manager is disconnected and reset only when the reply or error arrives. Internal and
     * public status are reset immediately in every case, even when neither manager exists.
     */
    public void deactivateService(String closeMessage) {
        if (null != mChatBotManager) {
            mChatBotManager.endConversation();
            resetBotManager();
        } else if (null != mChatXmppManager) {
            mChatXmppManager.sendCustomerCareIqChatClose(mConversationId, mOperatorId, closeMessage, new StanzaListener() {
                @Override
                public void didReceiveSuccess() {
                    Timber.d("Xmpp chat close successfully sent");
                    // Disconnect and reset happen on both outcomes, so a failed close still
                    // releases the connection.
                    mChatXmppManager.disconnect();
                    resetXmppManager();
                }

                @Override
                public void didReceiveError(String description) {
                    Timber.d("Xmpp chat close failed to send");
                    mChatXmppManager.disconnect();
                    resetXmppManager();
                }
            });
        }
        setInternalStatus(InternalStatus.NORMAL);
        setConversationStatus(ConversationStatus.IDLE);
    }

    /**
     * Routes to the bot when a bot manager exists, else to the current operator over XMPP. With
     * neither present the text is dropped and the listener is not called.
     */
    public void sendMessageText(String text, String messageId, SendMessageListener listener) {
        if (null != mChatBotManager) {
            mChatBotManager.sendMessage(text, messageId, Utils.getSendMessageListenerForBot(listener, mConversationListener));
        } else if (null != mChatXmppManager) {
            mChatXmppManager.sendMessageText(text, mOperatorId, false, Utils.getSendMessageListenerForXmpp(listener));
        }
    }

    /**
     * Ignores repeated values, so listeners hear only real transitions. For example,
     * reactivateService's success handler setting ACTIVE after the XMPP callback already did
     * produces no second event. The external listener is notified before the internal reaction
     * runs.
     */
    private void setConversationStatus(ConversationStatus conversationStatus) {
        if (!mConversationStatus.equals(conversationStatus)) {
            Timber.d("Conversation status changed to: %s", conversationStatus);
            mConversationStatus = conversationStatus;

            if (null != mConversationListener) {
                mConversationListener.onConversationStatusChanged(conversationStatus);
            }
            onConversationStatusChanged(conversationStatus);
        }
    }

    /**
     * Changes are only logged; no listener is told.
     */
    private void setInternalStatus(InternalStatus internalStatus) {
        if (!mInternalStatus.equals(internalStatus)) {
            Timber.d("Internal status changed to: %s", internalStatus);
            mInternalStatus = internalStatus;
        }
    }

    /**
     * Only CONNECTION_LOST is handled. After 100 ms on the UI thread, connectivity is checked. If
     * it is available, the service is reactivated. If not, the connectivity listener is started
     * and the status moves to WAITING_FOR_CONNECTIVITY until onNetworkConnectivityChange reports
     * the network back.
     */
    private void onConversationStatusChanged(final ConversationStatus status) {
        if (ConversationStatus.CONNECTION_LOST.equals(status)) {
            Utils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final boolean isNetworkConnectivityAvailable = isNetworkConnectivityAvailable();
                    if (isNetworkConnectivityAvailable) {
                        Timber.d("Network connectivity is available, reconnecting...");
                        reactivateService();
                    } else {
                        Timber.d("Network connectivity is missing, waiting for connectivity...");
                        startNetworkConnectivityListener();
                        setConversationStatus(ConversationStatus.WAITING_FOR_CONNECTIVITY);
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onNetworkConnectivityChange(boolean isNetworkAvailable) {
        // Only availability events act. Repeated events cannot start parallel activations, because
        // activateService skips while ACTIVE or CONNECTING.
        if (isNetworkAvailable) {
            Timber.d("Network connectivity event, reconnecting...");
            reactivateService();
        }
    }

    /**
     * Fires once, then clears, so later connection changes on an already activated session do not
     * reach the original caller again.
     */
    private void fireActivateServiceOnSuccess(String conversationId) {
        if (null != mActivateServiceListener) {
            mActivateServiceListener.onSuccess(conversationId);
            mActivateServiceListener = null;
        }
    }

    private void fireActivateServiceOnError(int errorCode, String description) {
        if (null != mActivateServiceListener) {
            mActivateServiceListener.onError(errorCode, description);
            mActivateServiceListener = null;
        }
    }

    /**
     * Goes through the delegate again, so a delegate error also ends in FAILED. Success sets
     * ACTIVE, which is a no-op if the XMPP callback already set it.
     */
    private void reactivateService() {
        activateService(new ActivateServiceListener() {
            @Override
            public void onSuccess(String conversationId) {
                Timber.d("Reconnection success");
                setConversationStatus(ConversationStatus.ACTIVE);
            }

            @Override
            public void onError(int errorCode, String description) {
                Timber.e("Reconnection failed due to error. Code=%d, description=%s", errorCode, description);
                setConversationStatus(ConversationStatus.FAILED);
            }
        });
    }

    /**
     * Builds a manager and wires four listeners, but does not connect; the caller assigns it to
     * mChatXmppManager and then calls startXmppConnection. The parameters are captured and used
     * only when the Connected status arrives.
     */
    private ChatXmppManager setUpXmppManager(final String serviceId, final String groupId, final String conversationId,
                                             final boolean excludeBotHistory, final UserInfo userInfo, final String language) {
        final ChatXmppManager xmppManager = new ChatXmppManager();
        xmppManager.setConversationListener(new com.jalletec.chatlibrary.xmpp.strophewrapper.ConversationListener() {
            @Override
            public void didReceiveMessage(String userId, Message xmppMessage) {
                Timber.d("Message received, id: %s, text: %s", xmppMessage.messageID(), xmppMessage.text());
                if (null != mConversationListener) {
                    // The XMPP message is converted only when a listener exists to receive it.
                    ChatMessage chatMessage = new ChatMessage(xmppMessage);
                    mConversationListener.onChatMessage(userId, chatMessage);
                }
            }

            @Override
            public void didReceiveDeliveryReceipt(String messageId, long timestamp, DeliveryReceipt receipt) {
                Timber.d("Delivery receipt received, message id: %s, timestamp: %d, receipt: %s", messageId, timestamp, receipt);
                if (null != mConversationListener) {
                    ChatMessage.DeliveryReceipt chatReceipt = Utils.getDeliveryReceiptFromXmpp(receipt);
                    mConversationListener.onDeliveryReceipt(messageId, timestamp, chatReceipt);
                }
            }
        });
        xmppManager.setConnectionListener(new ConnectionListener() {
            @Override
            public void connectionDidChangeStatus(final ConnectionStatus connectionStatus) {
                Timber.d("Xmpp connection did change status: %s", connectionStatus);
                // Once connected, the user info is serialized to JSON with Gson and sent with the
                // activate-service IQ along with the captured service, conversation, language and
                // history flag.
                if (ConnectionStatus.ConnectionStatusConnected.equals(connectionStatus)) {
                    // establish CC connection
                    String userDataJson = new Gson().toJson(userInfo);
                    mChatXmppManager.sendCustomerCareActivateService(
                            serviceId,
                            groupId,
                            conversationId,
                            userDataJson,
                            language,
                            excludeBotHistory,
                            new CustomerCareActivateServiceIQListener() {
                                @Override
                                @SuppressLint("BinaryOperationInTimber")
                                public void didReceiveSuccess(String operatorId, String operatorName, String conversationId, CustomerCareHistory messagesHistory) {
                                    Timber.d("Xmpp activate iq sent, operator: %s, conversation ID: %s, history: %s", operatorName, conversationId,
                                            (messagesHistory == null ? "null" : (messagesHistory.messages().capacity() + " item(s)")));
                                    // The connection attempt has resolved, so connectivity
                                    // monitoring is stopped on success here and on error below.
                                    stopNetworkConnectivityListener();
                                    // Operator ID and conversation ID from the reply replace the
                                    // stored ones. All later sends and the close IQ use them.
                                    mOperatorId = operatorId;
                                    mOperatorName = operatorName;
                                    mConversationId = conversationId;
                                    final ChatHistory chatHistory = Utils.getChatHistoryFromXmpp(messagesHistory);

                                    // During a handover, the history is pushed message by message
                                    // through onChatMessage and the activation listener is not
                                    // fired. Otherwise the pending activation listener gets the
                                    // conversation ID and the whole history goes out through
                                    // onChatHistory.
                                    if (InternalStatus.SWITCHING.equals(mInternalStatus)) {
                                        if (null != mConversationListener && null != chatHistory) {
                                            for (ChatMessage msg : chatHistory) {
                                                mConversationListener.onChatMessage(msg.getSenderId(), msg);
                                            }
                                        }
                                    } else {
                                        fireActivateServiceOnSuccess(mConversationId);
                                        if (null != mConversationListener) {
                                            mConversationListener.onChatHistory(mConversationId, chatHistory);
                                        }
                                    }
                                    // Every successful activate IQ ends with the channel OPERATOR,
                                    // internal status NORMAL and public status ACTIVE.
                                    mActiveChannel = ActiveChannel.OPERATOR;
                                    setInternalStatus(InternalStatus.NORMAL);
                                    setConversationStatus(ConversationStatus.ACTIVE);
                                }

                                @Override
                                public void didReceiveError(int code, String description) {
                                    Timber.d("Xmpp activate iq error, code: %d, description: %s", code, description);
                                    stopNetworkConnectivityListener();
                                    // A failed handover is reported as a closed chat; any other
                                    // failure goes to the pending activation listener. A session
                                    // that was ACTIVE becomes CONNECTION_LOST, which schedules a
                                    // reconnect; anything else becomes FAILED. The manager is then
                                    // reset.
                                    if (InternalStatus.SWITCHING.equals(mInternalStatus)) {
                                        if (null != mCustomerCareListener) {
                                            mCustomerCareListener.onChatClosed(description);
                                        }
                                    } else {
                                        fireActivateServiceOnError(code, description);
                                    }
                                    if (ConversationStatus.ACTIVE.equals(mConversationStatus)) {
                                        setConversationStatus(ConversationStatus.CONNECTION_LOST);
                                    } else {
                                        setConversationStatus(ConversationStatus.FAILED);
                                    }
                                    resetXmppManager();
                                }
                            });
                } else if (ConnectionStatus.ConnectionStatusFailed.equals(connectionStatus)) {
                    // A connection failure during a handover becomes CONNECTION_LOST, so the
                    // delayed reconnect logic runs. Otherwise it is FAILED, and the pending
                    // activation gets a localized error.
                    if (InternalStatus.SWITCHING.equals(mInternalStatus)) {
                        setConversationStatus(ConversationStatus.CONNECTION_LOST);
                    } else {
                        setConversationStatus(ConversationStatus.FAILED);
                        fireActivateServiceOnError(ChatBotManager.ERROR_UNSPECIFIED, getContext().getString(R.string.error_unable_to_connect));
                    }
                } else {
                    // Other statuses are mapped to a public status. Lost or never-established
                    // connections also fail a pending activation; after success that listener is
                    // already cleared, so nothing more is reported.
                    final ConversationStatus status = Utils.getConversationStatusFromXmpp(connectionStatus);
                    setConversationStatus(status);

                    switch (connectionStatus) {
                        case ConnectionStatusFailed:
                        case ConnectionStatusConnectionLost:
                        case ConnectionStatusNotConnected:
                            fireActivateServiceOnError(ChatBotManager.ERROR_UNSPECIFIED, getContext().getString(R.string.error_unable_to_connect));
                            break;
                    }
                }
            }
        });
        // Typing notifications are forwarded only when a conversation listener exists.
        xmppManager.setChatStatesListener(new ChatStatesListener() {
            @Override
            public void didStartTyping(String userId) {
                if (null != mConversationListener) {
                    mConversationListener.onUserStartedTyping(userId);
                }
            }

            @Override
            public void didStopTyping(String userId) {
                if (null != mConversationListener) {
                    mConversationListener.onUserStoppedTyping(userId);
                }
            }
        });
        xmppManager.setCustomerCareListener(new com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareListener() {
            @Override
            public void didReceiveServiceMessage(String message) {
                Timber.d("Service message received: %s", message);
                if (null != mCustomerCareListener) {
                    mCustomerCareListener.onServiceMessage(message);
                }
            }

            @Override
            public void didReceiveChatClosed(String closeMessage) {
                Timber.d("Chat closed event received: %s", closeMessage);
                if (null != mCustomerCareListener) {
                    mCustomerCareListener.onChatClosed(closeMessage);
                }
                // ask for poll
                mChatXmppManager.sendCustomerCareIQGetPoll(new CustomerCareGetPollIQListener() {
                    @Override
                    public void didReceivePoll(String pollRequestMessage, String rejectMessage, String questionaire) {
                        Timber.d("Customer care poll received");
                        Timber.v("Poll data, start message: %s, end message: %s, data: %s", pollRequestMessage, rejectMessage, questionaire);
                        setInternalStatus(InternalStatus.POLL);
                        if (null != mCustomerCareListener) {
                            CustomerCarePoll poll = CustomerCareUtils.getCustomerCarePollFromJson(questionaire);
                            mCustomerCareListener.onOperatorPoll(pollRequestMessage, rejectMessage, poll);
                        }
                    }

                    @Override
                    public void didReceiveError(String description) {
                        Timber.d("Customer care poll failed to receive. Error: %s", description);
                        setConversationStatus(ConversationStatus.IDLE);
                        resetXmppManager();
                    }
                });
            }
        });
        return xmppManager;
    }

    /**
     * Creates a bot manager for the given user. It converts bot message activities into
     * ChatMessage objects and maps bot status changes onto ConversationStatus through
     * setConversationStatus.
     */
    private CustomerCareChatBotManager setUpBotManager(final String userId, String userName) {
        final CustomerCareChatBotManager botManager = new CustomerCareChatBotManager(userId, userName);
        botManager.setConversationListener(new BotConversationListener() {

            @Override
            public void onMessageReceived(Activity message) {
                Timber.d("Message activity received, id: %s, text: %s", message.getId(), message.getText());
                Timber.v("Message activity: %s", message);
                if (null != mConversationListener) {
                    ChatMessage chatMessage = Utils.getChatMessageFromBot(userId, message);
                    mConversationListener.onChatMessage(chatMessage.getSenderId(), chatMessage);
                }
            }

            @Override
            public void onActivityReceived(Activity activity) {
                // Non-message activities are only logged.
                Timber.d("Activity received, id: %s, text: %s", activity.getId(), activity.getText());
                Timber.v("Activity: %s", activity);
            }

            @Override
            public void onConversationStatusChanged(ChatBotManager.ConversationStatus status) {
                Timber.d("Bot manager has changed conversation status: %s", status);
                ConversationStatus conversationStatus = Utils.getConversationStatusFromBot(status);
                setConversationStatus(conversationStatus);
            }
        });
        botManager.setCustomerCareBotConversationListener(new CustomerCareBotConversationListener() {

            @Override
            public void onOrganicChatInfoReceived(final String chatInfoId) {
                // Handover to an operator. The bot manager is reset first, so sendMessageText and
                // deactivateService fall through to XMPP. SWITCHING is set before connecting, so
                // the XMPP callbacks take the handover path. The new manager excludes bot history
                // and reuses the stored service ID and language.
                Timber.d("Organic chat info received, chat info ID: %s", chatInfoId);
                mConversationId = chatInfoId;
                resetBotManager();
                setInternalStatus(InternalStatus.SWITCHING);
                mChatXmppManager = setUpXmppManager(mActivateServiceParams.mServiceId, null, mConversationId, true, mUserInfo, mActivateServiceParams.mLanguage);
                startXmppConnection();
            }

            @Override
            public void onLinkUrlToOpenReceived(final String url) {
                if (null != mCustomerCareListener) {
                    mCustomerCareListener.onLinkUrlToOpen(url);
                }
            }

            @Override
            public void onEnableGeolabTypeRightTownReceived() {
                if (null != mCustomerCareListener) {
                    mCustomerCareListener.onEnableGeolabTypeRightTownReceived();
                }
            }

            @Override
            public void onEnableGeolabTypeRightStreetReceived(String jsonDataTown) {
                if (null != mCustomerCareListener) {
                    mCustomerCareListener.onEnableGeolabTypeRightStreetReceived(jsonDataTown);
                }
            }

            @Override
            public void onEndOfConversationReceived() {
                Timber.d("End of conversation received");
                // Reported as a closed chat only in NORMAL, so the bot's end during a handover or
                // poll is not surfaced. No close message is passed.
                if (InternalStatus.NORMAL.equals(mInternalStatus)) {
                    if (null != mCustomerCareListener) {
                        mCustomerCareListener.onChatClosed(null);
                    }
                }
            }
        });
        return botManager;
    }

    /**
     * The field must be non-null; callers either check it or run while the bot manager is known to
     * be set.
     */
    private void resetBotManager() {
        mChatBotManager.reset();
        mChatBotManager = null;
    }

    /**
     * The field must be non-null. It is called from the callbacks of the manager it resets, or
     * after a close reply.
     */
    private void resetXmppManager() {
        mChatXmppManager.reset();
        mChatXmppManager = null;
    }

    /**
     * Needs mSessionData and mChatXmppManager set. The JID is formatted as xid@domain/a_resource
     * with Locale.US, so device locale cannot change it; for example xid u1 and domain d1 give
     * u1@d1/a_resource. The token is the password, and the first server of a list that must be
     * non-empty is the host, on the standard XMPP client port with mandatory TLS and TCP
     * keep-alive.
     */
    private void startXmppConnection() {
        final String jidString = String.format(Locale.US, "%s@%s/%s",
                mSessionData.xmppConfig.xid,
                mSessionData.xmppConfig.domain,
                "a_resource");
        final String password = mSessionData.xmppConfig.token;
        final String host = mSessionData.xmppConfig.servers.get(0);
        Timber.d("Connecting to xmpp server, jid: %s, host: %s", jidString, host);
        final int port = 5222;
        final TLSMode tlsMode = TLSMode.TLSModeMandatory;
        final boolean keepAliveTCP = true;
        mChatXmppManager.connect(jidString, password, host, port, tlsMode, keepAliveTCP);
    }

    /**
     * Holds the service ID, source and language of the latest activation for reuse by the
     * handover.
     */
    private class ActivateServiceParams {
        String mServiceId;
        String mSource;
        String mLanguage;
    }
}
