/*
 * Room converter pair that stores ChatMessage.TextFormat as its constant name and reads it back
 * through valueOf.
 */
package com.jalletec.chatlibrary.persistence;

import androidx.room.TypeConverter;

import com.jalletec.chatlibrary.model.ChatMessage;

/**
 * Stores ChatMessage.TextFormat by its name; null stays null.
 */
public class TextFormatTypeConverter {
    @TypeConverter
    public static String fromEnum(ChatMessage.TextFormat textFormat) {
        return textFormat == null ? null : textFormat.name();
    }

    @TypeConverter
    public static ChatMessage.TextFormat toEnum(String value) {
        // valueOf throws IllegalArgumentException when the stored text matches no TextFormat
        // constant.
        return value == null ? null : ChatMessage.TextFormat.valueOf(value);
    }
}
