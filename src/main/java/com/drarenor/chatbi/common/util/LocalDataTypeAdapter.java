/*
 * Converts LocalDateTime values to and from JSON for Gson. Serialization writes a "yyyy-MM-dd
 * HH:mm:ss" string. Deserialization hands text containing "date" after its first character to a
 * fresh Gson, and otherwise parses the string with a pattern chosen by separator position.
 */
package com.drarenor.chatbi.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class LocalDataTypeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

    /**
     * Instance state shared across calls: deserialize overwrites it, and when neither separator
     * check matches, the pattern left by an earlier call is used.
     */
    DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public LocalDateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        if (jsonElement.toString().indexOf("date") > 0) {
            return new Gson().fromJson(jsonElement.toString(), LocalDateTime.class);
        } else {
            // Positions are counted on toString(), which keeps the JSON quotes, so index 11 is
            // index 10 of the bare value, just after the ten-character yyyy-MM-dd part.
            if (jsonElement.toString().indexOf(' ') == 11 ) {
                format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            } else if (jsonElement.toString().indexOf('T') == 11) {
                format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            }
            return LocalDateTime.parse(jsonElement.getAsJsonPrimitive().getAsString(), format);
        }
    }

    @Override
    public JsonElement serialize(LocalDateTime localDate, Type type, JsonSerializationContext jsonSerializationContext) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return new JsonPrimitive(dateTimeFormatter.format(localDate));
    }

}
