/*
 * Room converter pair that stores a DeliveryReceipt as its constant name and reads it back through
 * valueOf.
 */
package com.jalletec.chatlibrary.persistence;

import androidx.room.TypeConverter;

import com.jalletec.chatlibrary.model.ChatMessage;

/**
 * Stores ChatMessage.DeliveryReceipt by its name; null stays null.
 */
public class DeliveryReceiptTypeConverter {
    @TypeConverter
    public static String fromEnum(ChatMessage.DeliveryReceipt deliveryReceipt) {
        return deliveryReceipt == null ? null : deliveryReceipt.name();
    }

    @TypeConverter
    public static ChatMessage.DeliveryReceipt toEnum(String value) {
        // valueOf throws IllegalArgumentException when the stored text matches no constant name,
        // for example after a constant is renamed.
        return value == null ? null : ChatMessage.DeliveryReceipt.valueOf(value);
    }
}
