/*
 * Room converter pair that stores ChatMessage.State as its constant name and reads it back through
 * valueOf.
 */
package com.jalletec.chatlibrary.persistence;

import androidx.room.TypeConverter;

import com.jalletec.chatlibrary.model.ChatMessage;

/**
 * Stores ChatMessage.State by its name; null stays null.
 */
public class MessageStateTypeConverter {
    @TypeConverter
    public static String fromEnum(ChatMessage.State state) {
        return state == null ? null : state.name();
    }

    @TypeConverter
    public static ChatMessage.State toEnum(String value) {
        // valueOf throws IllegalArgumentException when the stored text matches no State constant.
        return value == null ? null : ChatMessage.State.valueOf(value);
    }
}
