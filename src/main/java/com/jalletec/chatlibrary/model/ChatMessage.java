/*
 * Models a chat message that is both a Room row in the "messages" table, keyed by messageId, and
 * the object handed to listeners. It can be built empty and filled through setters, or converted
 * from an XMPP Message or a Direct Line Activity. In those conversions, Utils maps each source's
 * state, receipt, text format and buttons onto this class's enums and list. compareTo orders
 * messages by timestamp.
 */
package com.jalletec.chatlibrary.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.jalletec.chatlibrary.persistence.ButtonTypeConverter;
import com.jalletec.chatlibrary.persistence.DeliveryReceiptTypeConverter;
import com.jalletec.chatlibrary.persistence.MessageStateTypeConverter;
import com.jalletec.chatlibrary.persistence.TextFormatTypeConverter;
import com.jalletec.chatlibrary.util.Utils;
import com.jalletec.chatlibrary.xmpp.strophewrapper.Message;
import com.jalletec.directlineclient.model.Activity;

import java.util.List;

@Entity(tableName = "messages")
public class ChatMessage implements Comparable<ChatMessage> {
    @NonNull
    @ColumnInfo(name = "messageId")
    @PrimaryKey
    private String messageId;

    @ColumnInfo(name = "senderId")
    private String senderId;

    @ColumnInfo(name = "recipientId")
    private String recipientId;

    @ColumnInfo(name = "senderDisplayName")
    private String senderDisplayName;

    @ColumnInfo(name = "timestamp")
    private long timestamp;

    @ColumnInfo(name = "text")
    private String text;

    /**
     * Room cannot store enums or lists directly, so each of these four columns names a converter
     * class that turns the value into a storable column.
     */
    @ColumnInfo(name = "messageState")
    @TypeConverters(MessageStateTypeConverter.class)
    private State state;

    @ColumnInfo(name = "deliveryReceipt")
    @TypeConverters(DeliveryReceiptTypeConverter.class)
    private DeliveryReceipt deliveryReceipt;

    @ColumnInfo(name = "textFormat")
    @TypeConverters(TextFormatTypeConverter.class)
    private TextFormat textFormat;

    @ColumnInfo(name = "buttons")
    @TypeConverters(ButtonTypeConverter.class)
    private List<String> buttons;

    /**
     * Room and other callers use this empty constructor to create an instance and then populate it
     * through the setters.
     */
    public ChatMessage() {

    }

    /**
     * Copies the scalar fields straight from the XMPP message. State, delivery receipt, text type
     * and the whole message go through Utils converters, so the mapping from XMPP values lives
     * there.
     */
    public ChatMessage(Message message) {
        this.messageId = message.messageID();
        this.recipientId = message.recipientID();
        this.senderId = message.senderID();
        this.senderDisplayName = message.senderDisplayName();
        this.text = message.text();
        this.timestamp = message.timestamp();
        this.state = Utils.getStateFromXmpp(message.state());
        this.deliveryReceipt = Utils.getDeliveryReceiptFromXmpp(message.deliveryReceipt());
        this.textFormat = Utils.getTextFormatFromXmpp(message.textType());
        this.buttons = Utils.getButtonsFromXmpp(message);
    }

    public ChatMessage(Activity activity, ChatMessage.State state, DeliveryReceipt deliveryReceipt) {
        // The local id that Utils extracts from the activity wins when present. TextUtils.isEmpty
        // treats null and "" alike, so an empty local id with activity id "abc" gives messageId
        // "abc".
        String localMessageId = Utils.getLocalMessageIdFromBot(activity);
        this.messageId = TextUtils.isEmpty(localMessageId) ? activity.getId() : localMessageId;
        this.senderId = activity.getFrom().getId();
        this.senderDisplayName = activity.getFrom().getName();
        // The recipient is optional, and when absent recipientId stays null. getFrom() and
        // getTimestamp() are dereferenced without checks, so the activity must carry both.
        if (activity.getRecipient() != null)
            this.recipientId = activity.getRecipient().getId();
        this.text = activity.getText();
        this.timestamp = activity.getTimestamp().getTime();
        // The activity does not supply state or receipt, so the caller passes them in.
        this.state = state;
        this.deliveryReceipt = deliveryReceipt;
        this.textFormat = Utils.getTextFormatFromBot(activity.getTextFormat());
        this.buttons = Utils.getButtonsFromBot(activity);
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    public ChatMessage.State getState() {
        return state;
    }

    public ChatMessage.DeliveryReceipt getDeliveryReceipt() {
        return deliveryReceipt;
    }

    public void setMessageId(@NonNull String messageId) {
        this.messageId = messageId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextFormat(TextFormat textFormat) {
        this.textFormat = textFormat;
    }

    public void setButtons(List<String> buttons) {
        this.buttons = buttons;
    }

    public void setState(ChatMessage.State state) {
        this.state = state;
    }

    public void setDeliveryReceipt(ChatMessage.DeliveryReceipt deliveryReceipt) {
        this.deliveryReceipt = deliveryReceipt;
    }

    public ChatMessage.TextFormat getTextFormat() {
        return textFormat;
    }

    public List<String> getButtons() {
        return buttons;
    }

    @Override
    public int compareTo(@NonNull ChatMessage message) {
        // Returns only -1, 0 or 1 from the sign of the timestamp difference. For example, 1000
        // against 1500 gives a diff of -500 and a result of -1, so sorting is ascending by time.
        // Messages with equal timestamps compare as 0 even when their ids differ.
        long diff = timestamp - message.timestamp;
        return (int) Math.signum(diff);
    }

    public enum DeliveryReceipt {
        None,
        Received,
        Read,
        Played
    }

    public enum State {
        Incoming,
        Sending,
        Sent,
        Failed
    }

    public enum TextFormat {
        Plain,
        Xml
    }
}
