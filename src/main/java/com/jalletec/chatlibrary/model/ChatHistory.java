/*
 * An ArrayList of ChatMessage; sorting orders it by timestamp, oldest first.
 */
package com.jalletec.chatlibrary.model;

import java.util.ArrayList;

public class ChatHistory extends ArrayList<ChatMessage> {
}
