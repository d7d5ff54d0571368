/*
 * Configures Gson for Date values and picks target types for JSON read from the model classes. One
 * static GsonBuilder is set up once: dates are written with a millisecond-and-offset pattern and
 * read by a custom deserializer that accepts timestamps with or without fractional seconds, taken
 * as UTC. Every call to getGson builds a fresh Gson from that builder, and serialize and the two
 * deserialize helpers go through it. The two type-lookup methods map a class's simple name to the
 * matching model type, either alone or as a List, with Object as the fallback.
 */
package com.jalletec.directlineclient;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jalletec.directlineclient.model.Activity;
import com.jalletec.directlineclient.model.ActivitySet;
import com.jalletec.directlineclient.model.AnimationCard;
import com.jalletec.directlineclient.model.Attachment;
import com.jalletec.directlineclient.model.AudioCard;
import com.jalletec.directlineclient.model.CardAction;
import com.jalletec.directlineclient.model.CardImage;
import com.jalletec.directlineclient.model.ChannelAccount;
import com.jalletec.directlineclient.model.ChannelData;
import com.jalletec.directlineclient.model.Conversation;
import com.jalletec.directlineclient.model.ConversationAccount;
import com.jalletec.directlineclient.model.ConversationReference;
import com.jalletec.directlineclient.model.CustomData;
import com.jalletec.directlineclient.model.Entity;
import com.jalletec.directlineclient.model.ErrorResponse;
import com.jalletec.directlineclient.model.Fact;
import com.jalletec.directlineclient.model.GeoCoordinates;
import com.jalletec.directlineclient.model.HeroCard;
import com.jalletec.directlineclient.model.LabelValue;
import com.jalletec.directlineclient.model.MediaUrl;
import com.jalletec.directlineclient.model.Mention;
import com.jalletec.directlineclient.model.MessageData;
import com.jalletec.directlineclient.model.ModelObject;
import com.jalletec.directlineclient.model.Place;
import com.jalletec.directlineclient.model.ReceiptCard;
import com.jalletec.directlineclient.model.ReceiptItem;
import com.jalletec.directlineclient.model.ResourceResponse;
import com.jalletec.directlineclient.model.SigninCard;
import com.jalletec.directlineclient.model.SuggestedActions;
import com.jalletec.directlineclient.model.Thing;
import com.jalletec.directlineclient.model.ThumbnailCard;
import com.jalletec.directlineclient.model.ThumbnailUrl;
import com.jalletec.directlineclient.model.TokenParameters;
import com.jalletec.directlineclient.model.UserInfo;
import com.jalletec.directlineclient.model.VideoCard;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Note: since it has a custom deserializer for dates, don't reuse the general GSON object but replace it as needed
 */
public class JsonUtil {

    /**
     * Output pattern for Date values; reading does not use it, because the deserializer registered
     * below handles reading. "Z" writes a numeric zone offset after the milliseconds.
     */
    private static final String DATE_FORMAT_PATTERN_SERIALIZE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * These two formats are shared by every Gson this class creates, so their time zone has to be
     * set once, before any parse, and parses go one at a time through the synchronized adapter.
     */
    private static final SimpleDateFormat DATE_FORMAT_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_MILLIS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    /**
     * Public and mutable: getGson reads it on every call, so anything registered on it later also
     * affects every Gson created after that.
     */
    public static GsonBuilder gsonBuilder;

    static {
        // The zones are set here, in the static initializer, so they are in place before the
        // builder, and so any parse, can exist.
        DATE_FORMAT_MILLIS.setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMAT_SECONDS.setTimeZone(TimeZone.getTimeZone("UTC"));
        gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(DATE_FORMAT_PATTERN_SERIALIZE);
        // Registered for Date.class exactly, so other Date subclasses do not reach this
        // deserializer.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public synchronized Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                try {
                    // A JSON object or array has no string form, so this call throws there, and
                    // that exception is not caught below.
                    String jsonAsString = json.getAsString();
                    // a dot after the seconds field (from index 19) means fractional seconds are present
                    boolean containsMillis = TextUtils.indexOf(jsonAsString,".", 19) != -1;
                    // The cut length 23 is 19 characters up to the seconds, plus '.' and three
                    // digits; Math.min keeps a shorter string whole instead of throwing.
                    if (containsMillis) {
                       // Only the first three fraction digits (milliseconds) are read; finer
                       // digits, an offset such as "Z" or "+0100" and any other trailing text are
                       // not. The value is always taken as UTC, as set in the static block.
                       return  DATE_FORMAT_MILLIS.parse(jsonAsString.substring(0, Math.min(jsonAsString.length(), 23)));
                    } else {
                        // DateFormat.parse reads from the start and ignores text left after the
                        // pattern, so a trailing "Z" or offset here is skipped, not rejected; a
                        // string that stops before the seconds throws ParseException.
                        return DATE_FORMAT_SECONDS.parse(jsonAsString);
                    }
                } catch (ParseException e) {
                    // Only the message is carried over, not the ParseException itself; Gson passes
                    // this exception on to whoever called fromJson.
                    throw new JsonParseException(e.getMessage());
                }
            }
        });
    }

    /**
     * Creates a new Gson on each call, so callers always get the builder's current configuration
     * but pay for building it each time.
     */
    public static Gson getGson() {
        return gsonBuilder.create();
    }

    /**
     * Gson writes a null argument as the text "null".
     */
    public static String serialize(Object object) {
        return getGson().toJson(object);
    }

    /**
     * T is chosen by the caller and is not checked against clazz; the real result is a List of the
     * type picked by getListTypeForDeserialization, so assigning it to a different T fails at the
     * caller with ClassCastException. A null input string gives null.
     */
    public static <T> T deserializeToList(String json, Class clazz)
    {
        return getGson().fromJson(json, getListTypeForDeserialization(clazz));
    }

    /**
     * Same unchecked T as deserializeToList; for a class name the lookup does not recognise, Gson
     * builds generic maps, lists and primitives rather than an instance of clazz.
     */
    public static <T> T deserializeToObject(String json, Class clazz)
    {
        return getGson().fromJson(json, getTypeForDeserialization(clazz));
    }


    /**
     * Matching uses the simple name only, ignoring case and package, so a class from any package
     * whose simple name is one of these gets the model type of that name.
     */
    public static Type getListTypeForDeserialization(Class clazz) {
        String className = clazz.getSimpleName();

        // The names are all distinct, so the order of these checks does not change the result; a
        // new model type needs a branch here and in getTypeForDeserialization.
        if ("Activity".equalsIgnoreCase(className)) {
            return new TypeToken<List<Activity>>(){}.getType();
        }
        if ("ActivitySet".equalsIgnoreCase(className)) {
            return new TypeToken<List<ActivitySet>>(){}.getType();
        }
        if ("AnimationCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<AnimationCard>>(){}.getType();
        }
        if ("Attachment".equalsIgnoreCase(className)) {
            return new TypeToken<List<Attachment>>(){}.getType();
        }
        if ("AudioCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<AudioCard>>(){}.getType();
        }
        if ("CardAction".equalsIgnoreCase(className)) {
            return new TypeToken<List<CardAction>>(){}.getType();
        }
        if ("CardImage".equalsIgnoreCase(className)) {
            return new TypeToken<List<CardImage>>(){}.getType();
        }
        if ("ChannelAccount".equalsIgnoreCase(className)) {
            return new TypeToken<List<ChannelAccount>>(){}.getType();
        }
        if ("ChannelData".equalsIgnoreCase(className)) {
            return new TypeToken<List<ChannelData>>(){}.getType();
        }
        if ("Conversation".equalsIgnoreCase(className)) {
            return new TypeToken<List<Conversation>>(){}.getType();
        }
        if ("ConversationAccount".equalsIgnoreCase(className)) {
            return new TypeToken<List<ConversationAccount>>(){}.getType();
        }
        if ("ConversationReference".equalsIgnoreCase(className)) {
            return new TypeToken<List<ConversationReference>>(){}.getType();
        }
        if ("CustomData".equalsIgnoreCase(className)) {
            return new TypeToken<List<CustomData>>(){}.getType();
        }
        if ("Entity".equalsIgnoreCase(className)) {
            return new TypeToken<List<Entity>>(){}.getType();
        }
        // The model Error has to be fully qualified because plain Error would mean
        // java.lang.Error; java.lang.Error passed as clazz also matches this branch because only
        // the simple name is compared.
        if ("Error".equalsIgnoreCase(className)) {
            return new TypeToken<List<com.jalletec.directlineclient.model.Error>>(){}.getType();
        }
        if ("ErrorResponse".equalsIgnoreCase(className)) {
            return new TypeToken<List<ErrorResponse>>(){}.getType();
        }
        if ("Fact".equalsIgnoreCase(className)) {
            return new TypeToken<List<Fact>>(){}.getType();
        }
        if ("GeoCoordinates".equalsIgnoreCase(className)) {
            return new TypeToken<List<GeoCoordinates>>(){}.getType();
        }
        if ("HeroCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<HeroCard>>(){}.getType();
        }
        if ("LabelValue".equalsIgnoreCase(className)) {
            return new TypeToken<List<LabelValue>>(){}.getType();
        }
        if ("MediaUrl".equalsIgnoreCase(className)) {
            return new TypeToken<List<MediaUrl>>(){}.getType();
        }
        if ("Mention".equalsIgnoreCase(className)) {
            return new TypeToken<List<Mention>>(){}.getType();
        }
        if ("MessageData".equalsIgnoreCase(className)) {
            return new TypeToken<List<MessageData>>(){}.getType();
        }
        // The list is typed as the model ModelObject itself, so Gson builds ModelObject instances
        // and not instances of subclasses.
        if ("ModelObject".equalsIgnoreCase(className)) {
            return new TypeToken<List<ModelObject>>(){}.getType();
        }
        if ("Place".equalsIgnoreCase(className)) {
            return new TypeToken<List<Place>>(){}.getType();
        }
        if ("ReceiptCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<ReceiptCard>>(){}.getType();
        }
        if ("ReceiptItem".equalsIgnoreCase(className)) {
            return new TypeToken<List<ReceiptItem>>(){}.getType();
        }
        if ("ResourceResponse".equalsIgnoreCase(className)) {
            return new TypeToken<List<ResourceResponse>>(){}.getType();
        }
        if ("SigninCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<SigninCard>>(){}.getType();
        }
        if ("SuggestedActions".equalsIgnoreCase(className)) {
            return new TypeToken<List<SuggestedActions>>(){}.getType();
        }
        if ("Thing".equalsIgnoreCase(className)) {
            return new TypeToken<List<Thing>>(){}.getType();
        }
        if ("ThumbnailCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<ThumbnailCard>>(){}.getType();
        }
        if ("ThumbnailUrl".equalsIgnoreCase(className)) {
            return new TypeToken<List<ThumbnailUrl>>(){}.getType();
        }
        if ("TokenParameters".equalsIgnoreCase(className)) {
            return new TypeToken<List<TokenParameters>>(){}.getType();
        }
        if ("UserInfo".equalsIgnoreCase(className)) {
            return new TypeToken<List<UserInfo>>(){}.getType();
        }
        if ("VideoCard".equalsIgnoreCase(className)) {
            return new TypeToken<List<VideoCard>>(){}.getType();
        }

        // Unrecognised names fall back to List<Object>, whose elements Gson fills as maps, lists,
        // strings, numbers or booleans.
        return new TypeToken<List<Object>>(){}.getType();
    }

    /**
     * Checks the same names, in the same order, as getListTypeForDeserialization, but returns the
     * element type itself rather than a List of it.
     */
    public static Type getTypeForDeserialization(Class clazz) {
        String className = clazz.getSimpleName();

        if ("Activity".equalsIgnoreCase(className)) {
            return new TypeToken<Activity>(){}.getType();
        }
        if ("ActivitySet".equalsIgnoreCase(className)) {
            return new TypeToken<ActivitySet>(){}.getType();
        }
        if ("AnimationCard".equalsIgnoreCase(className)) {
            return new TypeToken<AnimationCard>(){}.getType();
        }
        if ("Attachment".equalsIgnoreCase(className)) {
            return new TypeToken<Attachment>(){}.getType();
        }
        if ("AudioCard".equalsIgnoreCase(className)) {
            return new TypeToken<AudioCard>(){}.getType();
        }
        if ("CardAction".equalsIgnoreCase(className)) {
            return new TypeToken<CardAction>(){}.getType();
        }
        if ("CardImage".equalsIgnoreCase(className)) {
            return new TypeToken<CardImage>(){}.getType();
        }
        if ("ChannelAccount".equalsIgnoreCase(className)) {
            return new TypeToken<ChannelAccount>(){}.getType();
        }
        if ("ChannelData".equalsIgnoreCase(className)) {
            return new TypeToken<ChannelData>(){}.getType();
        }
        if ("Conversation".equalsIgnoreCase(className)) {
            return new TypeToken<Conversation>(){}.getType();
        }
        if ("ConversationAccount".equalsIgnoreCase(className)) {
            return new TypeToken<ConversationAccount>(){}.getType();
        }
        if ("ConversationReference".equalsIgnoreCase(className)) {
            return new TypeToken<ConversationReference>(){}.getType();
        }
        if ("CustomData".equalsIgnoreCase(className)) {
            return new TypeToken<CustomData>(){}.getType();
        }
        if ("Entity".equalsIgnoreCase(className)) {
            return new TypeToken<Entity>(){}.getType();
        }
        // Fully qualified for the same reason as in the list lookup: plain Error would mean
        // java.lang.Error.
        if ("Error".equalsIgnoreCase(className)) {
            return new TypeToken<com.jalletec.directlineclient.model.Error>(){}.getType();
        }
        if ("ErrorResponse".equalsIgnoreCase(className)) {
            return new TypeToken<ErrorResponse>(){}.getType();
        }
        if ("Fact".equalsIgnoreCase(className)) {
            return new TypeToken<Fact>(){}.getType();
        }
        if ("GeoCoordinates".equalsIgnoreCase(className)) {
            return new TypeToken<GeoCoordinates>(){}.getType();
        }
        if ("HeroCard".equalsIgnoreCase(className)) {
            return new TypeToken<HeroCard>(){}.getType();
        }
        if ("LabelValue".equalsIgnoreCase(className)) {
            return new TypeToken<LabelValue>(){}.getType();
        }
        if ("MediaUrl".equalsIgnoreCase(className)) {
            return new TypeToken<MediaUrl>(){}.getType();
        }
        if ("Mention".equalsIgnoreCase(className)) {
            return new TypeToken<Mention>(){}.getType();
        }
        if ("MessageData".equalsIgnoreCase(className)) {
            return new TypeToken<MessageData>(){}.getType();
        }
        if ("ModelObject".equalsIgnoreCase(className)) {
            return new TypeToken<ModelObject>(){}.getType();
        }
        if ("Place".equalsIgnoreCase(className)) {
            return new TypeToken<Place>(){}.getType();
        }
        if ("ReceiptCard".equalsIgnoreCase(className)) {
            return new TypeToken<ReceiptCard>(){}.getType();
        }
        if ("ReceiptItem".equalsIgnoreCase(className)) {
            return new TypeToken<ReceiptItem>(){}.getType();
        }
        if ("ResourceResponse".equalsIgnoreCase(className)) {
            return new TypeToken<ResourceResponse>(){}.getType();
        }
        if ("SigninCard".equalsIgnoreCase(className)) {
            return new TypeToken<SigninCard>(){}.getType();
        }
        if ("SuggestedActions".equalsIgnoreCase(className)) {
            return new TypeToken<SuggestedActions>(){}.getType();
        }
        if ("Thing".equalsIgnoreCase(className)) {
            return new TypeToken<Thing>(){}.getType();
        }
        if ("ThumbnailCard".equalsIgnoreCase(className)) {
            return new TypeToken<ThumbnailCard>(){}.getType();
        }
        if ("ThumbnailUrl".equalsIgnoreCase(className)) {
            return new TypeToken<ThumbnailUrl>(){}.getType();
        }
        if ("TokenParameters".equalsIgnoreCase(className)) {
            return new TypeToken<TokenParameters>(){}.getType();
        }
        if ("UserInfo".equalsIgnoreCase(className)) {
            return new TypeToken<UserInfo>(){}.getType();
        }
        if ("VideoCard".equalsIgnoreCase(className)) {
            return new TypeToken<VideoCard>(){}.getType();
        }

        // With Object as the target, a JSON object becomes a map of its fields and not an instance
        // of clazz.
        return new TypeToken<Object>(){}.getType();
    }
}
