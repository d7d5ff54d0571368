/*
 * Stand-in for the Geolab TypeRight server (host geo.typeright.example), served by HttpsStandIn;
 * test code, not the real server. Its towns and their streets come from the classpath resource
 * /geolab.json (stubs/data/geolab.json).
 *
 *   GET /TypeRightServer/TypeRightServer?methodName=GetTown&prefixText=P&callback=C
 *       the towns whose label starts with P (any case)
 *   GET /TypeRightServer/TypeRightServer?methodName=GetStreet&prefixText=T%26S%26P&callback=C
 *       the streets of the town with town code T and sub-town code S that start with P (any case)
 *   Other parameters (province, count, loc, host) are ignored.
 *
 * The answer is what GeolabTypeRightHelper.parseResponse reads: the callback name wrapped around a
 * JSON array of JSON strings, C(["{\"First\":...,\"Second\":...}",...]), each a suggestion whose
 * First is the label and whose Second is kind&province&label&townCode&subTown&subTownCode, kind
 * being town or street (the program reads the town code, 4th, and the sub-town code, 6th). No
 * suggestion gives C([]). The helper cuts the array at its first "]", so no label in the data may
 * hold one.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class GeolabStandIn extends Dispatcher {

    static final String HOST = "geo.typeright.example";
    private static final String PATH = "/TypeRightServer/TypeRightServer";
    private static final String DATA = "/geolab.json";

    private final JsonArray mTowns = readTowns();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !PATH.equals(url.encodedPath())) {
            return textResponse(404, "No such resource");
        }
        String method = url.queryParameter("methodName");
        String prefix = url.queryParameter("prefixText");
        String callback = url.queryParameter("callback");
        if (prefix == null || callback == null || callback.isEmpty()) {
            return textResponse(400, "prefixText and callback are needed");
        }
        JsonArray suggestions;
        if ("GetTown".equals(method)) {
            suggestions = towns(prefix);
        } else if ("GetStreet".equals(method)) {
            String[] parts = prefix.split("&", 3);
            if (parts.length < 3) {
                return textResponse(400, "GetStreet takes townCode&subTownCode&prefix");
            }
            suggestions = streets(parts[0], parts[1], parts[2]);
        } else {
            return textResponse(400, "Unknown methodName " + method);
        }
        return new MockResponse()
                .setResponseCode(200)
                .setHeader("Content-Type", "application/javascript; charset=utf-8")
                .setBody(callback + "(" + suggestions + ")");
    }

    private JsonArray towns(String prefix) {
        JsonArray suggestions = new JsonArray();
        for (JsonElement element : mTowns) {
            JsonObject town = element.getAsJsonObject();
            String label = town.get("label").getAsString();
            if (startsWith(label, prefix)) {
                suggestions.add(suggestion(label, second(town, "town", label)));
            }
        }
        return suggestions;
    }

    private JsonArray streets(String townCode, String subTownCode, String prefix) {
        JsonArray suggestions = new JsonArray();
        for (JsonElement element : mTowns) {
            JsonObject town = element.getAsJsonObject();
            if (townCode.equals(town.get("townCode").getAsString())
                    && subTownCode.equals(town.get("subTownCode").getAsString())) {
                for (JsonElement street : town.getAsJsonArray("streets")) {
                    String label = street.getAsString();
                    if (startsWith(label, prefix)) {
                        suggestions.add(suggestion(label, second(town, "street", label)));
                    }
                }
            }
        }
        return suggestions;
    }

    /** One element of the answer: a suggestion as a JSON string. */
    private static String suggestion(String first, String second) {
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("First", first);
        suggestion.addProperty("Second", second);
        return suggestion.toString();
    }

    private static String second(JsonObject town, String kind, String label) {
        return String.join("&", kind, town.get("province").getAsString(), label,
                town.get("townCode").getAsString(), town.get("subTown").getAsString(),
                town.get("subTownCode").getAsString());
    }

    private static boolean startsWith(String label, String prefix) {
        return label.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    private static MockResponse textResponse(int code, String text) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(text);
    }

    private static JsonArray readTowns() {
        try (InputStream in = GeolabStandIn.class.getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IllegalStateException("The Geolab stand-in's data " + DATA + " is not on the classpath");
            }
            JsonObject data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return data.getAsJsonArray("towns");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + DATA, e);
        }
    }
}
