package com.jalletec.chatlibrary.persistence;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.jalletec.chatlibrary.model.ChatMessage;

/**
 * Room database holding the chat messages (the messages table of ChatMessage).
 */
@Database(entities = {ChatMessage.class}, version = 1, exportSchema = false)
public abstract class MessageDatabase extends RoomDatabase {
    // At version 1 with no exported schema, a change to ChatMessage's columns needs a new version
    // for Room to open the database.
    public abstract MessageDao messageDao();
}
