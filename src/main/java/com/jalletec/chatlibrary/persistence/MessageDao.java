/*
 * Room access to the messages table: it reads every row in timestamp order, inserts or replaces
 * one message, updates one or many messages, and empties the table.
 */
package com.jalletec.chatlibrary.persistence;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalletec.chatlibrary.model.ChatMessage;

import java.util.List;

@Dao
public interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY timestamp")
    List<ChatMessage> getAll();

    /**
     * A message stored again under the same id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatMessage message);

    @Update
    void update(ChatMessage message);

    @Update
    void update(List<ChatMessage> messages);

    @Query("DELETE FROM messages")
    void deleteTable();
}
