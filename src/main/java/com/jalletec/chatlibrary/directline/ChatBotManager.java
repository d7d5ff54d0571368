/*
 * Manages one Direct Line bot conversation: starting or reconnecting it, opening its WebSocket
 * stream, sending messages, fetching history and ending it. Public operations are queued on a
 * single-thread executor, so they run one at a time in call order, while WebSocket callbacks
 * arrive on OkHttp threads and also change the status. Status changes go through
 * setConversationStatus, which notifies the conversation listener only on a real change. Each sent
 * message registers a listener keyed by activity id; when the stream echoes that message back, the
 * listener is told once and removed.
 */
package com.jalletec.chatlibrary.directline;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.directlineclient.ApiException;
import com.jalletec.directlineclient.JsonUtil;
import com.jalletec.directlineclient.api.ConversationsApi;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.ChannelAccount;
import com.jalletec.directlineclient.model.Conversation;
import com.jalletec.directlineclient.model.ResourceResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import timber.log.Timber;

/**
 * Class for managing the chat session to the bot.
 */


public class ChatBotManager {
    /**
     * Codes passed to onError when no server code is available; -1 marks a NoConnectionError
     * caused by an SSLException. ApiException codes are passed through as they are.
     */
    public static final int ERROR_SSL_EXCEPTION = -1;
    public static final int ERROR_UNSPECIFIED = 0;

    /**
     * Direct Line activity type names, compared with the type of each activity coming from the
     * stream.
     */
    protected static final String ACTIVITY_TYPE_MESSAGE = "message";
    protected static final String ACTIVITY_TYPE_TYPING = "typing";
    protected static final String ACTIVITY_TYPE_END_OF_CONVERSATION = "endOfConversation";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * The Direct Line secret follows this prefix in the Authorization header of every API call.
     */
    private static final String HEADER_AUTHORIZATION_PREFIX_BEARER = "Bearer ";
    /**
     * WebSocket close code for a normal closure; onClosed turns it into IDLE whatever the status
     * was.
     */
    public static final int CODE_WS_NORMAL_CLOSURE = 1000;

    /**
     * IDLE at start and after a normal close or end; CONNECTING during start or reconnect; ACTIVE
     * once the socket opens; CONNECTION_LOST on an abnormal close or failure while active; FAILED
     * when setup fails.
     */
    public enum ConversationStatus {
        IDLE,
        CONNECTING,
        ACTIVE,
        CONNECTION_LOST,
        FAILED
    }

    /**
     * Sender of every outgoing activity; its id also marks incoming activities as echoes of the
     * user's own messages.
     */
    private ChannelAccount mUserAccount;
    private Conversation mConversation;
    private ConversationsApi mConversationApi;
    private WebSocket mConversationWebSocket;
    private ConversationStatus mConversationStatus;
    private BotConversationListener mConversationListener;
    /**
     * Last non-empty watermark seen on the stream; null until one arrives, and used by
     * getConversationHistory.
     */
    private String mWatermark;

    /**
     * One core and one maximum thread with an unbounded queue, so tasks are never rejected for
     * capacity and run strictly in submission order.
     */
    protected ThreadPoolExecutor mExecutor;

    /**
     * Map used for storing and one time call all the message activities listeners.
     * The map entries are added before sending an activity message, so if the
     * activity message is received it will call the proper message listener.
     * Every message listener is used only once.
     */
    private Map<String, BotSendActivityMessageListener> mSendActivityMessageListenersMap;

    /**
     * The map is concurrent because entries are added on the executor thread but removed from
     * Volley and WebSocket callbacks.
     */
    public ChatBotManager(final String userId, final String userName) {
        mExecutor =
                new ThreadPoolExecutor(1, 1, Long.MAX_VALUE, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());

        mConversationStatus = ConversationStatus.IDLE;
        mSendActivityMessageListenersMap = new ConcurrentHashMap<>();

        mUserAccount = new ChannelAccount();
        mUserAccount.setId(userId);
        mUserAccount.setName(userName);
    }

    public ChannelAccount getUserAccount() {
        return mUserAccount;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public ConversationsApi getConversationApi() {
        return mConversationApi;
    }

    public WebSocket getConversationWebSocket() {
        return mConversationWebSocket;
    }

    public BotConversationListener getConversationListener() {
        return mConversationListener;
    }

    /**
     * A new client is built for each start or reconnect, so the latest secret replaces any earlier
     * one.
     */
    protected void setNewConversationApi(String directLineSecret) {

        //Utilizziamo le API per DirectLine


        ConversationsApi conversationsApi = new ConversationsApi();
        conversationsApi.addHeader(HEADER_AUTHORIZATION, HEADER_AUTHORIZATION_PREFIX_BEARER + directLineSecret);

        mConversationApi = conversationsApi;
    }

    public void setConversationListener(BotConversationListener listener) {
        mConversationListener = listener;
    }

    /**
     * Setting the same status again, e.g. ACTIVE to ACTIVE, is silent; the field is updated in
     * both cases.
     */
    protected void setConversationStatus(ConversationStatus conversationStatus) {
        if (conversationStatus != mConversationStatus) {
            if (mConversationListener != null) {
                mConversationListener.onConversationStatusChanged(conversationStatus);
            }
        }

        mConversationStatus = conversationStatus;
    }

    /**
     * Start a new conversation and connect to the proper websocket stream.
     *
     */
    public void activateConversation(String directLineSecret, BotActivateConversationListener listener) {
        // The start call is synchronous on the executor thread; success is reported later, from
        // the socket's onOpen, not here.
        mExecutor.execute(new Runnable() {
                              @Override
                              public void run() {
                                  Thread.currentThread().setName("ChatBotManager ActivateService");
                                  setConversationStatus(ConversationStatus.CONNECTING);
                                  setNewConversationApi(directLineSecret);

                                  try {
                                      Conversation conversation =
                                              getConversationApi().conversationsStartConversation();
                                      setConversation(conversation);
                                  } catch (InterruptedException | ExecutionException | TimeoutException e) {
                                      // Only an exception whose cause is a NoConnectionError that
                                      // is itself caused by an SSLException gets
                                      // ERROR_SSL_EXCEPTION.
                                      if (e.getCause() instanceof NoConnectionError && e.getCause().getCause() instanceof SSLException) {
                                          listener.onError(ERROR_SSL_EXCEPTION, e.getMessage());
                                      } else {
                                          listener.onError(ERROR_UNSPECIFIED, e.getMessage());
                                      }
                                      setConversationStatus(ConversationStatus.FAILED);
                                      return;
                                  } catch (ApiException e) {
                                      listener.onError(e.getCode(), e.getMessage());
                                      setConversationStatus(ConversationStatus.FAILED);
                                      return;
                                  }

                                  // A null conversation without an exception is still a failure,
                                  // reported with a fixed message.
                                  if (getConversation() != null) {
                                      webSocketOpen(getConversation().getStreamUrl(), false, null, listener);
                                  } else {
                                      listener.onError(ERROR_UNSPECIFIED, "Cannot start a new conversation");
                                      setConversationStatus(ConversationStatus.FAILED);
                                  }
                              }
                          }
        );


    }
    /**
     * Reconnect to an existing conversation.
     */
    public void reconnectToConversation(String directLineSecret, String conversationId, String watermark, BotActivateConversationListener listener) {
        // Same steps as activateConversation, but it reuses an existing conversation id and
        // watermark, and fetches the history before opening the socket.
        mExecutor.execute(new Runnable() {
                              @Override
                              public void run() {
                                  Thread.currentThread().setName("ChatBotManager ReconnectToConversation");
                                  setConversationStatus(ConversationStatus.CONNECTING);
                                  setNewConversationApi(directLineSecret);

                                  try {
                                      Conversation conversation =
                                              getConversationApi().conversationsReconnectToConversation(conversationId, watermark);
                                      setConversation(conversation);
                                  } catch (InterruptedException | ExecutionException | TimeoutException e) {
                                      if (e.getCause() instanceof NoConnectionError && e.getCause().getCause() instanceof SSLException) {
                                          listener.onError(ERROR_SSL_EXCEPTION, e.getMessage());
                                      } else {
                                          listener.onError(ERROR_UNSPECIFIED, e.getMessage());
                                      }

                                      setConversationStatus(ConversationStatus.FAILED);
                                      return;
                                  } catch (ApiException e) {
                                      listener.onError(e.getCode(), e.getMessage());
                                      setConversationStatus(ConversationStatus.FAILED);
                                      return;
                                  }

                                  if (getConversation() != null) {
                                      // The history request is queued behind this task, so it runs
                                      // only after this one returns. It uses mWatermark, not the
                                      // watermark argument.
                                      getConversationHistory(new BotConversationHistoryListener() {
                                          @Override
                                          public void onHistoryReceived(ActivitySet history) {
                                              // The history is held by the socket listener and
                                              // reaches onSuccess once the socket opens.
                                              webSocketOpen(getConversation().getStreamUrl(), true, history, listener);
                                          }

                                          @Override
                                          public void onError(int code, String message) {
                                              listener.onError(code, message);
                                              setConversationStatus(ConversationStatus.FAILED);
                                          }
                                      });
                                  } else {
                                      listener.onError(ERROR_UNSPECIFIED, "Cannot reconnect to conversation " + conversationId);
                                      setConversationStatus(ConversationStatus.FAILED);
                                  }
                              }
                          }
        );


    }

    /**
     * End the current conversation.
     */
    public void endConversation() {
        // Does nothing until a conversation exists. Post errors are only printed and the socket is
        // closed anyway; the conversation and API stay set until reset.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatBotManager EndConversation");
                if (mConversationApi != null && mConversation != null) {
                    Activity activity = Utils.getNewActivity(ACTIVITY_TYPE_END_OF_CONVERSATION, mUserAccount);
                    try {
                        mConversationApi.conversationsPostActivity(mConversation.getConversationId(), activity);
                    } catch (TimeoutException | ExecutionException | InterruptedException | ApiException e) {
                        e.printStackTrace();
                    }
                    webSocketClose();
                }
            }
        });
    }

    /**
     * Send a message to the bot.
     */
    public void sendMessage(String message, final BotSendActivityMessageListener listener){
        // Sends plain text with no extra message data.
        sendMessage(message,null,listener);
    }
    /**
     * A non-empty listview is stored as the extra of the activity's channel message data; null or
     * empty adds nothing.
     */
    public void sendMessage(String message, String listview, final BotSendActivityMessageListener listener) {

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatBotManager SendMessage");
                // Without an API or conversation the message is dropped and the listener is never
                // called.
                if (mConversationApi != null && mConversation != null) {
                    final Activity activity = Utils.getNewActivity(ACTIVITY_TYPE_MESSAGE, mUserAccount);
                    activity.setText(message);
                    if(!TextUtils.isEmpty(listview))
                    {
                        Utils.ensureMessageData(activity);
                        activity.getChannelData().getMessage().setExtra(listview);
                    }

                    // The entry is stored before posting, so an echo that arrives before the post
                    // response still finds its listener.
                    listener.willSendMessageActivity(activity);
                    mSendActivityMessageListenersMap.put(activity.getId(), listener);

                    // The post response is ignored; delivery is confirmed only by the echo on the
                    // stream.
                    mConversationApi.conversationsPostActivity(mConversation.getConversationId(),
                            activity, new Response.Listener<ResourceResponse>() {
                                @Override
                                public void onResponse(ResourceResponse response) {
                                    // Nothing to do
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // After a post error the entry is removed, so a later echo
                                    // cannot call the listener again.
                                    listener.onError(activity, error.getMessage());

                                    mSendActivityMessageListenersMap.remove(activity.getId());
                                }
                            });
                }
            }

        });

    }

    /**
     * Get the current conversation history.
     */
    public void getConversationHistory(final BotConversationHistoryListener listener) {

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ChatBotManager GetHistory");
                // Without an API or conversation no callback is made at all.
                if (mConversationApi != null && mConversation != null) {
                    mConversationApi.conversationsGetActivities(mConversation.getConversationId(), mWatermark,
                            new Response.Listener<ActivitySet>() {
                                @Override
                                public void onResponse(ActivitySet response) {
                                    listener.onHistoryReceived(response);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Errors with no HTTP response, such as timeouts, are reported
                                    // with ERROR_UNSPECIFIED.
                                    int statusCode = ERROR_UNSPECIFIED;
                                    if(error.networkResponse != null){
                                        // A failed request that has a response passes on its HTTP
                                        // status, e.g. 404; otherwise ERROR_UNSPECIFIED stays.
                                        statusCode = error.networkResponse.statusCode;
                                    }
                                    listener.onError(statusCode, error.getMessage());
                                }
                            });
                }
            }
        });
    }

    /**
     * Helper method to clean the conversation manager.
     */
    public void reset() {
        // Queued so it runs after earlier tasks. It does not close the socket or clear the
        // watermark, the status or pending message listeners.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mConversation = null;
                mConversationApi = null;
                mConversationListener = null;
            }
        });
    }

    /**
     * Reached from onOpen on an OkHttp thread; asReconnect is not used here.
     */
    protected void onWebSocketOpened(boolean asReconnect, ActivitySet history, BotActivateConversationListener listener) {
        setConversationStatus(ConversationStatus.ACTIVE);

        listener.onSuccess(getConversation(), history);
    }

    protected void webSocketOpen(String streamUrl, boolean asReconnect, ActivitySet history, BotActivateConversationListener listener) {
        Request request = new Request.Builder()
                .url(streamUrl)
                .build();

        // Each open builds its own OkHttpClient with a 3 second read timeout; the listener carries
        // what onSuccess needs.
        mConversationWebSocket = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
                .newWebSocket(request, new ConversationWebSocketListener(asReconnect, history, listener));

    }

    protected void webSocketClose() {
        if (mConversationWebSocket != null) {
            mConversationWebSocket.close(CODE_WS_NORMAL_CLOSURE, "Normal closure");
            // Cleared after closing, so a second close does nothing.
            mConversationWebSocket = null;
        }
    }

    /**
     * Method called when a bot activity is received, but is not a message.
     */
    protected boolean onActivityReceived(Activity activity) {
        // Subclasses return true when they have handled the activity; the conversation listener is
        // then not called.
        return false;
    }

    /**
     * Method called when a bot end of conversation is received.
     */
    protected void onEndOfConversationReceived() {}

    /**
     * Method called when a message activity is received from the bot.
     */
    protected boolean onMessageReceived(Activity activity) {
        // Returning true keeps the message from the conversation listener.
        return false;
    }

    /**
     * Handles one socket's events, keeping the reconnect flag, history and activation listener for
     * the moment it opens.
     */
    private class ConversationWebSocketListener extends WebSocketListener {

        boolean mAsReconnect;
        ActivitySet mHistory;
        BotActivateConversationListener mActivateConversationListener;

        public ConversationWebSocketListener(boolean asReconnect, ActivitySet history, BotActivateConversationListener listener) {
            mAsReconnect = asReconnect;
            mHistory = history;
            mActivateConversationListener = listener;
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            onWebSocketOpened(mAsReconnect, mHistory, mActivateConversationListener);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Null or empty frames are ignored.
            if (!TextUtils.isEmpty(text)) {
                Timber.d("WebSocket text received");
                Timber.v(text);

                ActivitySet activitySet = JsonUtil.deserializeToObject(text, ActivitySet.class);
                if (activitySet != null) {
                    for (Activity activity : activitySet.getActivities()) {

                        // Activities from the user's own id are echoes; echoed messages resolve
                        // their send listener and all of them are skipped.
                        if (activity.getFrom().getId().equals(getUserAccount().getId())) {
                            // Received one of the sent messages
                            if (ACTIVITY_TYPE_MESSAGE.equals(activity.getType())) {
                                String localId = Utils.getLocalMessageIdFromBot(activity);
                                // The local id is read from the echoed activity by
                                // Utils.getLocalMessageIdFromBot and matched against the ids
                                // stored when sending.
                                if (localId != null && mSendActivityMessageListenersMap.containsKey(localId)) {
                                    BotSendActivityMessageListener listener = mSendActivityMessageListenersMap.get(localId);
                                    if (listener != null) {
                                        listener.didSendMessageActivity(activity);
                                        mSendActivityMessageListenersMap.remove(localId);
                                    }
                                }
                            }
                            continue; // Skip sent message activities
                        }

                        // Without a conversation listener, bot activities are dropped, including
                        // the end-of-conversation handling.
                        if (mConversationListener != null) {
                            if (ACTIVITY_TYPE_MESSAGE.equals(activity.getType())) {
                                if (!onMessageReceived(activity)) {
                                    mConversationListener.onMessageReceived(activity);
                                }
                            } else if (ACTIVITY_TYPE_TYPING.equals(activity.getType())) {
                                // Activity type "typing"
                            } else if (ACTIVITY_TYPE_END_OF_CONVERSATION.equals(activity.getType())) {
                                // EOC Request Received
                                webSocketClose();
                                // The socket is closed before the hook runs; the later onClosed
                                // with code 1000 sets IDLE again, which is silent since the status
                                // is unchanged.
                                onEndOfConversationReceived();
                                setConversationStatus(ConversationStatus.IDLE);
                            } else {
                                if (!onActivityReceived(activity)) {
                                    mConversationListener.onActivityReceived(activity);
                                }
                            }
                        }
                    }

                    // The watermark is updated after the whole set, and only when non-empty, so a
                    // set without one keeps the previous value.
                    String newWatermark = activitySet.getWatermark();
                    if (!TextUtils.isEmpty(newWatermark)) {
                        mWatermark = newWatermark;
                    }
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Timber.d("WebSocket was closed, code=%d, reason: %s", code, reason);
            // Other codes depend on the status: CONNECTING becomes FAILED, ACTIVE becomes
            // CONNECTION_LOST, any other status is left as it is.
            if (CODE_WS_NORMAL_CLOSURE == code) {
                setConversationStatus(ConversationStatus.IDLE);
            } else if (ConversationStatus.CONNECTING.equals(mConversationStatus)) {
                // Closed while the connection was being established
                setConversationStatus(ConversationStatus.FAILED);
            } else if (ConversationStatus.ACTIVE.equals(mConversationStatus)) {
                // Closed abnormally while the conversation was active
                setConversationStatus(ConversationStatus.CONNECTION_LOST);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            Timber.e("WebSocket connection error: %s", t.getMessage());
            t.printStackTrace();
            // Only a failure during connection is reported to the activation listener; a failure
            // while active just changes the status.
            if (ConversationStatus.CONNECTING.equals(mConversationStatus)) {
                mActivateConversationListener.onError(ERROR_UNSPECIFIED, t.getMessage());
                setConversationStatus(ConversationStatus.FAILED);
            } else if (ConversationStatus.ACTIVE.equals(mConversationStatus)) {
                setConversationStatus(ConversationStatus.CONNECTION_LOST);
            }
        }
    }

}
