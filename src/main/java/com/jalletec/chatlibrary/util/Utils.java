/*
 * Static helpers that translate two chat transports, an XMPP wrapper and a Direct Line bot client,
 * into the library's ChatMessage, ChatHistory and ConversationStatus model, and that post work to
 * the main thread. The enum and format mappers return a fixed fallback (None, Incoming, Plain or
 * IDLE) for any value they do not match. The history builders turn transport message lists into a
 * sorted ChatHistory and return null for null input. The listener factories wrap a
 * SendMessageListener and forward transport send callbacks as ChatMessage events. getNewActivity
 * builds an outgoing bot activity whose id is also its local message id.
 */
package com.jalletec.chatlibrary.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalletec.chatlibrary.CustomerCareChatController.ConversationStatus;
import com.jalletec.chatlibrary.directline.BotSendActivityMessageListener;
import com.jalletec.chatlibrary.directline.ChatBotManager;
import com.jalletec.chatlibrary.listener.ConversationListener;
import com.jalletec.chatlibrary.listener.SendMessageListener;
import com.jalletec.chatlibrary.model.ChatHistory;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.xmpp.strophewrapper.ConnectionStatus;
import com.jalletec.chatlibrary.xmpp.strophewrapper.CustomerCareHistory;
import com.jalletec.chatlibrary.xmpp.strophewrapper.DeliveryReceipt;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Message;
import com.jalletec.chatlibrary.xmpp.strophewrapper.MessageListener;
import com.jalletec.chatlibrary.xmpp.strophewrapper.MessageState;
import com.jalletec.chatlibrary.xmpp.strophewrapper.TextType;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.ChannelAccount;
import com.jalletec.directlineclient.model.ChannelData;
import com.jalletec.directlineclient.model.MessageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class Utils {

    /**
     * Bound to the main looper when the class loads, so runnables posted from any thread run on
     * the main thread.
     */
    private final static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Always posts, even when called on the main thread, so the runnable runs on a later loop pass
     * and not inline.
     */
    public static void runOnUiThread(Runnable runnable) {
        sMainThreadHandler.post(runnable);
    }
    /**
     * The delay is in milliseconds.
     */
    public static void runOnUiThreadDelayed(Runnable runnable, long delay) {
        sMainThreadHandler.postDelayed(runnable, delay);
    }

    /**
     * A null receipt makes the enum switch throw NullPointerException; the same applies to the
     * other switch-based mappers below.
     */
    public static ChatMessage.DeliveryReceipt getDeliveryReceiptFromXmpp(DeliveryReceipt deliveryReceipt) {
        switch (deliveryReceipt) {
            case DeliveryReceiptNone:
                return ChatMessage.DeliveryReceipt.None;
            case DeliveryReceiptReceived:
                return ChatMessage.DeliveryReceipt.Received;
            default:
                return ChatMessage.DeliveryReceipt.None;
        }
    }

    public static ChatMessage.State getStateFromXmpp(MessageState messageState) {
        switch (messageState) {
            case MessageStateIncoming:
                return ChatMessage.State.Incoming;
            case MessageStateSending:
                return ChatMessage.State.Sending;
            case MessageStateSent:
                return ChatMessage.State.Sent;
            case MessageStateFailed:
                return ChatMessage.State.Failed;
            default:
                return ChatMessage.State.Incoming;
        }
    }

    /**
     * Only the exact string "xml" gives Xml; "XML", null or any other value falls back to Plain,
     * because the match is case-sensitive.
     */
    public static ChatMessage.TextFormat getTextFormatFromBot(String textFormat) {
        if ("plain".equals(textFormat)) {
            return ChatMessage.TextFormat.Plain;
        } else if ("xml".equals(textFormat)) {
            return ChatMessage.TextFormat.Xml;
        } else {
            return ChatMessage.TextFormat.Plain;
        }
    }

    /**
     * The XMPP HTML type maps to the Xml format, and anything that is neither plain nor HTML
     * becomes Plain.
     */
    public static ChatMessage.TextFormat getTextFormatFromXmpp(TextType textType) {
        if (TextType.TextTypePlain.equals(textType)) {
            return ChatMessage.TextFormat.Plain;
        } else if (TextType.TextTypeHTML.equals(textType)) {
            return ChatMessage.TextFormat.Xml;
        } else {
            return ChatMessage.TextFormat.Plain;
        }
    }

    /**
     * Returns null when the channel data or its message is missing; otherwise it returns whatever
     * getButtons holds, which may itself be null.
     */
    public static List<String> getButtonsFromBot(Activity activity) {
        if (activity.getChannelData() != null && activity.getChannelData().getMessage() != null) {
            return activity.getChannelData().getMessage().getButtons();
        }
        return null;
    }

    /**
     * Returns null when the message has no buttons, an empty list when it has an empty one.
     */
    public static List<String> getButtonsFromXmpp(Message message) {
        // Copies the buttons element by element into a new list, so later changes to the message's
        // list do not reach the result.
        List<String> buttons = null;
        if (message.buttons() != null) {
            buttons = new ArrayList<>();
            for (int i = 0; i < message.buttons().size(); i++) {
                buttons.add(message.buttons().get(i));
            }
        }
        return buttons;
    }

    public static ConversationStatus getConversationStatusFromXmpp(ConnectionStatus xmppConnectionStatus) {
        switch (xmppConnectionStatus) {
            case ConnectionStatusNotConnected:
                return ConversationStatus.IDLE;
            case ConnectionStatusConnecting:
                return ConversationStatus.CONNECTING;
            case ConnectionStatusConnected:
                return ConversationStatus.ACTIVE;
            case ConnectionStatusFailed:
                return ConversationStatus.FAILED;
            case ConnectionStatusConnectionLost:
                return ConversationStatus.CONNECTION_LOST;
            default:
                return ConversationStatus.IDLE;
        }
    }

    public static ConversationStatus getConversationStatusFromBot(ChatBotManager.ConversationStatus botConversationStatus) {
        switch (botConversationStatus) {
            case IDLE:
                return ConversationStatus.IDLE;
            case CONNECTING:
                return ConversationStatus.CONNECTING;
            case ACTIVE:
                return ConversationStatus.ACTIVE;
            case FAILED:
                return ConversationStatus.FAILED;
            case CONNECTION_LOST:
                return ConversationStatus.CONNECTION_LOST;
            default:
                return ConversationStatus.IDLE;
        }
    }

    /**
     * Wraps each XMPP message in a ChatMessage and then sorts the history with Collections.sort,
     * which uses the elements' natural ordering.
     */
    public static ChatHistory getChatHistoryFromXmpp(CustomerCareHistory xmppChatHistory) {
        ChatHistory chatHistory = null;
        if (xmppChatHistory != null) {
            chatHistory = new ChatHistory();
            for (int i = 0; i < xmppChatHistory.messages().size(); i++) {
                chatHistory.add(new ChatMessage(xmppChatHistory.messages().get(i)));
            }
            Collections.sort(chatHistory);
        }
        return chatHistory;
    }

    /**
     * appCurrentUserId must not be null, since equals is called on it. A sender id that matches
     * gives Sent with a Received receipt; any other sender gives Incoming with no receipt.
     */
    public static ChatMessage getChatMessageFromBot(String appCurrentUserId, Activity botMessage) {
        final ChatMessage.State state;
        final ChatMessage.DeliveryReceipt deliveryReceipt;
        if (appCurrentUserId.equals(botMessage.getFrom().getId())) {
            state = ChatMessage.State.Sent;
            deliveryReceipt = ChatMessage.DeliveryReceipt.Received;
        } else {
            state = ChatMessage.State.Incoming;
            deliveryReceipt = ChatMessage.DeliveryReceipt.None;
        }
        return new ChatMessage(botMessage, state, deliveryReceipt);
    }

    /**
     * Activities whose text is null or empty are skipped. For example, 5 activities with 2 empty
     * texts give a history of 3 messages, which is then sorted.
     */
    public static ChatHistory getChatHistoryFromBot(String appCurrentUserId, ActivitySet botMessagesSet) {
        ChatHistory chatHistory = null;
        if (botMessagesSet != null) {
            chatHistory = new ChatHistory();
            for (int i = 0; i < botMessagesSet.getActivities().size(); i++) {
                Activity botMessage = botMessagesSet.getActivities().get(i);
                if (!TextUtils.isEmpty(botMessage.getText())) {
                    chatHistory.add(getChatMessageFromBot(appCurrentUserId, botMessage));
                }
            }
            Collections.sort(chatHistory);
        }
        return chatHistory;
    }

    /**
     * Keeps the activity with text that has the latest timestamp; because the test is >=, a tie
     * goes to the one later in the list. Returns null when the set is null or no activity has
     * text. Every activity with text after the first needs a non-null timestamp.
     */
    public static Activity getLastMessageActivityFromBot(ActivitySet botUserMessagesSet) {
        if (botUserMessagesSet != null) {
            Activity lastUserMessage = null;
            for (int i = 0; i < botUserMessagesSet.getActivities().size(); i++) {
                Activity botMessage = botUserMessagesSet.getActivities().get(i);
                if (!TextUtils.isEmpty(botMessage.getText()) && (lastUserMessage == null || botMessage.getTimestamp().getTime() >= lastUserMessage.getTimestamp().getTime())) {
                    lastUserMessage = botMessage;
                }
            }
            return lastUserMessage;
        }
        return null;
    }

    public static BotSendActivityMessageListener getSendMessageListenerForBot(SendMessageListener sendMessageListener, ConversationListener conversationListener) {
        // Callbacks go through SendMessageListener.Wrapper, not straight to the caller's listener.
        final SendMessageListener.Wrapper listenerWrapper = new SendMessageListener.Wrapper(sendMessageListener);
        return new BotSendActivityMessageListener() {
            @Override
            public void willSendMessageActivity(Activity botMessage) {
                // Each callback builds a new ChatMessage from the activity, with the state that
                // matches that stage of the send.
                final ChatMessage chatMessage = new ChatMessage(botMessage, ChatMessage.State.Sending, ChatMessage.DeliveryReceipt.None);
                Timber.d("Will send message, id: %s, text: %s", chatMessage.getMessageId(), chatMessage.getText());
                listenerWrapper.willSendMessage(chatMessage);
            }

            @Override
            public void didSendMessageActivity(Activity botMessage) {
                final ChatMessage chatMessage = new ChatMessage(botMessage, ChatMessage.State.Sent, ChatMessage.DeliveryReceipt.None);
                Timber.d("Did send message, id: %s, text: %s", chatMessage.getMessageId(), chatMessage.getText());
                listenerWrapper.didSendMessage(chatMessage);
                // The bot path reports a Received delivery receipt as soon as the send finishes,
                // using the message's own id and timestamp.
                conversationListener.onDeliveryReceipt(chatMessage.getMessageId(), chatMessage.getTimestamp(), ChatMessage.DeliveryReceipt.Received);
            }

            @Override
            public void onError(Activity botMessage, String error) {
                Timber.d("Error sending message, id: %s, error: %s", botMessage.getId(), error);
                // Errors are reported by the activity id; for activities made by getNewActivity,
                // that id equals the local message id.
                listenerWrapper.onError(botMessage.getId(), error);
            }
        };
    }

    /**
     * XMPP counterpart of the bot listener. It reports no delivery receipt itself, and errors
     * arrive with only a message id.
     */
    public static MessageListener getSendMessageListenerForXmpp(SendMessageListener sendMessageListener) {
        final SendMessageListener.Wrapper listenerWrapper = new SendMessageListener.Wrapper(sendMessageListener);
        return new MessageListener() {

            @Override
            public void willSendMessage(Message message) {
                Timber.d("Will send message, id: %s, text: %s", message.messageID(), message.text());
                listenerWrapper.willSendMessage(new ChatMessage(message));
            }

            @Override
            public void didSendMessage(Message message) {
                Timber.d("Did send message, id: %s, text: %s", message.messageID(), message.text());
                listenerWrapper.didSendMessage(new ChatMessage(message));
            }

            @Override
            public void didReceiveError(String messageID, String errorDescription) {
                Timber.d("Error sending message, id: %s, error: %s", messageID, errorDescription);
                listenerWrapper.onError(messageID, errorDescription);
            }
        };
    }

    /**
     * Returns null when the channel data or its message is missing.
     */
    public static String getLocalMessageIdFromBot(Activity botMessage) {
        if (botMessage.getChannelData() != null && botMessage.getChannelData().getMessage() != null) {
            return botMessage.getChannelData().getMessage().getLocalMessageId();
        }
        return null;
    }

    /**
     * Stamps the activity with the current time and gives it a random UUID, used both as its id
     * and as its local message id, so getLocalMessageIdFromBot returns the same value as getId for
     * it.
     */
    public static Activity getNewActivity(String messageType, ChannelAccount from) {
        Activity activity = new Activity();
        activity.setType(messageType);
        activity.setFrom(from);
        long timestamp = System.currentTimeMillis();
        activity.setTimestamp(new Date(timestamp));
        // Must run before the channel data's message is read on the next line; otherwise that
        // message could be null.
        ensureMessageData(activity);
        MessageData messageData = activity.getChannelData().getMessage();
        String messageId = UUID.randomUUID().toString();
        activity.setId(messageId);
        messageData.setLocalMessageId(messageId);
        return activity;
    }

    /**
     * Creates only the parts that are missing and keeps any existing channel data or message, so
     * calling it again changes nothing.
     */
    public static void ensureMessageData(Activity activity) {
        if (activity.getChannelData() == null) {
            activity.setChannelData(new ChannelData());
        }
        if (activity.getChannelData().getMessage() == null) {
            activity.getChannelData().setMessage(new MessageData());
        }
    }

}
