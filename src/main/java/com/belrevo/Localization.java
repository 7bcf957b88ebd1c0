package com.belrevo;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Texts the Java side shows, from the raw resource loc_<language> (a JSON object of key to text)
 * for the language the settings name; English where that language has none.
 */
public class Localization {
    public static final String LOCALE_EN = "en";

    public static String Get(String key, Context context) {
        String json = NativeTasks.GetLocalizationInternal(NativeTasks.languageFromSettings(context), context);
        if (json.isEmpty()) json = NativeTasks.GetLocalizationInternal(LOCALE_EN, context);
        JsonElement text = JsonParser.parseString(json).getAsJsonObject().get(key);
        return text == null ? key : text.getAsString();
    }
}
