/*
 * Holds a label and an encoded string, which Gson maps from the JSON keys First and Second. An
 * empty Second marks a header, and toJson writes the pair back under the same keys.
 */
package com.jalletec.chatlibrary.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class GeolabSuggestion {

    @SerializedName("First")
    private String first;
    @SerializedName("Second")
    private String second;

    public String getLabelText() {
        return first;
    }

    public String getTownCode() {
        // Expects at least four "&"-separated fields and returns the fourth.
        return second.split("&")[3];
    }

    public String getSubTownCode() {
        String[] content = second.split("&");
        // Returns the sixth field when there is one, else "0": "a&b&c&d&e&f" yields "f", and
        // "a&b&c&d" yields "0".
        int min = 6;
        if (content.length >= min)
            return content[min - 1];
        else
            return "0";
    }

    public boolean isHeader() {
        return TextUtils.isEmpty(second);
    }

    public String toJson() {
        return String.format("{\"First\":\"%s\",\"Second\":\"%s\"}", first, second);
    }
}
