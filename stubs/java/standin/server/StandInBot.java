/*
 * Stand-in for the customer-care bot behind the Direct Line stand-in (test code, not the real
 * bot). One instance per conversation. Its replies are computed from what the user sends:
 *
 *   the trigger (a message without text whose channelData.message carries the client's service,
 *   source, userInfo, platform...): a greeting, with userInfo.displayName when given and the
 *   service when given.
 *
 *   A text message that carries a picked suggestion (channelData.message.extra, the suggestion's
 *   JSON: {"First": label, "Second": ...}) while the address check waits for one:
 *     after the town request - the street request: a text whose channelData.message has
 *              geolabStreet true and, in extra, the town's JSON as it came;
 *     after the street request - a text that names the street and the town; the check is over.
 *   A text without a pick leaves the check waiting and is answered as below.
 *
 *   Any other text message: the first keyword found in it (any case, anywhere in the text), in this
 *   order, decides the reply:
 *     "bye"  - a farewell text, then an endOfConversation activity (the conversation ends).
 *     "operator" - a text, then the hand-over: a message without text whose
 *              channelData.message.chatInfoId is a new id, which the XMPP stand-in's service
 *              takes up as the operator chat.
 *     "link" - a message without text whose channelData.message.openLink is
 *              https://help.portal.example/search?q=<the user's text, URL-encoded>.
 *     "menu" - a text with reply buttons (channelData.message.buttons): the user's other words,
 *              capitalized (at most 5), or, when there are none, one button per feature:
 *              "Hello", "Make it bold", "Open a link", "Operator", "Bye".
 *     "bold" - an XML-formatted reply (textFormat "xml") with the user's text, escaped, in <b>.
 *     "address" - the address check: the town request, a text whose channelData.message has
 *              geolabCity true (the program then suggests towns from the Geolab stand-in).
 *     none   - a plain reply that quotes the text and counts its words.
 *   Other activities (typing, endOfConversation, textless messages after the trigger) get no reply.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class StandInBot {

    private static final String KEYWORD_BYE = "bye";
    private static final String KEYWORD_LINK = "link";
    private static final String KEYWORD_MENU = "menu";
    private static final String KEYWORD_BOLD = "bold";
    private static final String KEYWORD_OPERATOR = "operator";
    private static final String KEYWORD_ADDRESS = "address";

    /** What the address check waits for. */
    private enum AddressStep { NONE, TOWN, STREET }

    private static final List<String> FEATURE_BUTTONS = Arrays.asList("Hello", "Make it bold", "Open a link", "Operator", "Bye");
    private static final int MAX_BUTTONS = 5;
    private static final String LINK_BASE = "https://help.portal.example/search?q=";

    /** The user's display name from the trigger; null when it gave none. */
    private String mUserName;
    private AddressStep mAddressStep = AddressStep.NONE;
    /** The label of the town picked in the address check. */
    private String mTown;

    /** The activities the bot sends in answer to one activity of the user, in order. */
    List<JsonObject> reply(JsonObject activity) {
        JsonObject user = activity.getAsJsonObject("from");
        if (user == null || SessionBackend.BOT_ID.equals(DirectLineStandIn.getString(user, "id"))
                || !"message".equals(DirectLineStandIn.getString(activity, "type"))) {
            return Collections.emptyList();
        }
        String text = DirectLineStandIn.getString(activity, "text");
        if (text == null || text.trim().isEmpty()) {
            JsonObject messageData = messageData(activity);
            return messageData != null ? Collections.singletonList(greeting(user, messageData))
                    : Collections.<JsonObject>emptyList();
        }

        String extra = DirectLineStandIn.getString(messageData(activity), "extra");
        String picked = pickedLabel(extra);
        if (picked != null && mAddressStep == AddressStep.TOWN) {
            mTown = picked;
            mAddressStep = AddressStep.STREET;
            JsonObject message = textMessage(user, "Which street in " + mTown + "? Type its first letters and pick it.");
            JsonObject messageData = new JsonObject();
            messageData.addProperty("geolabStreet", true);
            messageData.addProperty("extra", extra);
            withMessageData(message, messageData);
            return Collections.singletonList(message);
        }
        if (picked != null && mAddressStep == AddressStep.STREET) {
            mAddressStep = AddressStep.NONE;
            return Collections.singletonList(textMessage(user, "Thank you, the address is " + picked + ", " + mTown + "."));
        }

        String lowerCase = text.toLowerCase(Locale.ROOT);
        if (lowerCase.contains(KEYWORD_BYE)) {
            JsonObject endOfConversation = newActivity(user, "endOfConversation");
            return Arrays.asList(textMessage(user, "Goodbye" + nameSuffix() + "! This conversation is over."),
                    endOfConversation);
        }
        if (lowerCase.contains(KEYWORD_OPERATOR)) {
            // The hand-over: a new chat info id that the XMPP stand-in's service takes up.
            JsonObject handOver = newActivity(user, "message");
            JsonObject messageData = new JsonObject();
            messageData.addProperty("chatInfoId", UUID.randomUUID().toString());
            withMessageData(handOver, messageData);
            return Arrays.asList(textMessage(user, "I am passing you to an operator."), handOver);
        }
        if (lowerCase.contains(KEYWORD_LINK)) {
            JsonObject message = newActivity(user, "message");
            JsonObject messageData = new JsonObject();
            messageData.addProperty("openLink", LINK_BASE + URLEncoder.encode(text.trim(), StandardCharsets.UTF_8));
            withMessageData(message, messageData);
            return Collections.singletonList(message);
        }
        if (lowerCase.contains(KEYWORD_MENU)) {
            JsonObject message = textMessage(user, "What would you like to do? Pick one:");
            JsonArray buttons = new JsonArray();
            for (String label : menuLabels(text)) {
                buttons.add(label);
            }
            JsonObject messageData = new JsonObject();
            messageData.add("buttons", buttons);
            withMessageData(message, messageData);
            return Collections.singletonList(message);
        }
        if (lowerCase.contains(KEYWORD_BOLD)) {
            JsonObject message = textMessage(user, "Here it is in bold: <b>" + escapeXml(text.trim()) + "</b>");
            message.addProperty("textFormat", "xml");
            return Collections.singletonList(message);
        }
        if (lowerCase.contains(KEYWORD_ADDRESS)) {
            mAddressStep = AddressStep.TOWN;
            JsonObject message = textMessage(user, "Which town is the address in? Type its first letters and pick it.");
            JsonObject messageData = new JsonObject();
            messageData.addProperty("geolabCity", true);
            withMessageData(message, messageData);
            return Collections.singletonList(message);
        }
        int words = words(text).size();
        return Collections.singletonList(textMessage(user, "You said \"" + text.trim() + "\" ("
                + words + (words == 1 ? " word" : " words") + "). Type menu to see what I can do."));
    }

    private JsonObject greeting(JsonObject user, JsonObject messageData) {
        JsonObject userInfo = messageData.has("userInfo") && messageData.get("userInfo").isJsonObject()
                ? messageData.getAsJsonObject("userInfo") : null;
        String displayName = DirectLineStandIn.getString(userInfo, "displayName");
        mUserName = displayName != null && !displayName.trim().isEmpty() ? displayName.trim() : null;
        String service = DirectLineStandIn.getString(messageData, "service");

        StringBuilder text = new StringBuilder("Hello").append(nameSuffix()).append("! I am ")
                .append(SessionBackend.BOT_DISPLAY_NAME);
        if (service != null && !service.isEmpty()) {
            text.append(", here for ").append(service);
        }
        text.append(". How can I help you? Type menu to see what I can do.");
        return textMessage(user, text.toString());
    }

    private String nameSuffix() {
        return mUserName != null ? ", " + mUserName : "";
    }

    /** The user's words other than the keyword, capitalized; the feature buttons when none. */
    private static List<String> menuLabels(String text) {
        List<String> labels = new ArrayList<>();
        for (String word : words(text)) {
            if (!KEYWORD_MENU.equalsIgnoreCase(word) && labels.size() < MAX_BUTTONS) {
                labels.add(word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
            }
        }
        return labels.isEmpty() ? FEATURE_BUTTONS : labels;
    }

    /** The label (First) of the suggestion JSON in extra; null when there is none. */
    private static String pickedLabel(String extra) {
        if (extra == null) {
            return null;
        }
        try {
            JsonElement suggestion = JsonParser.parseString(extra);
            return suggestion.isJsonObject() ? DirectLineStandIn.getString(suggestion.getAsJsonObject(), "First") : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static JsonObject messageData(JsonObject activity) {
        JsonElement channelData = activity.get("channelData");
        if (channelData == null || !channelData.isJsonObject()) {
            return null;
        }
        JsonElement message = channelData.getAsJsonObject().get("message");
        return message != null && message.isJsonObject() ? message.getAsJsonObject() : null;
    }

    private static JsonObject textMessage(JsonObject user, String text) {
        JsonObject message = newActivity(user, "message");
        message.addProperty("text", text);
        message.addProperty("textFormat", "plain");
        return message;
    }

    /** An activity from the session's chatbot to the user. */
    private static JsonObject newActivity(JsonObject user, String type) {
        JsonObject from = new JsonObject();
        from.addProperty("id", SessionBackend.BOT_ID);
        from.addProperty("name", SessionBackend.BOT_DISPLAY_NAME);
        JsonObject recipient = new JsonObject();
        recipient.addProperty("id", DirectLineStandIn.getString(user, "id"));
        recipient.addProperty("name", DirectLineStandIn.getString(user, "name"));

        JsonObject activity = new JsonObject();
        activity.addProperty("type", type);
        activity.add("from", from);
        activity.add("recipient", recipient);
        return activity;
    }

    private static void withMessageData(JsonObject activity, JsonObject messageData) {
        JsonObject channelData = new JsonObject();
        channelData.add("message", messageData);
        activity.add("channelData", channelData);
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
