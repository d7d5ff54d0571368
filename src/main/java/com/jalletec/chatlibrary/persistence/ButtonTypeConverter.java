package com.jalletec.chatlibrary.persistence;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Stores a message's reply buttons as a JSON array; null stays null.
 */
public class ButtonTypeConverter {
    @TypeConverter
    public static String fromList(List<String> buttons) {
        // An empty list is stored as "[]" and reads back as an empty list, not null.
        return buttons == null ? null : new Gson().toJson(buttons);
    }

    @TypeConverter
    public static List<String> toList(String value) {
        // The TypeToken keeps the element type, so Gson builds a List of String.
        return value == null ? null : new Gson().fromJson(value, new TypeToken<List<String>>() {
        }.getType());
    }
}
