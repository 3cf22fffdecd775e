// Stand-in for DataFixerUpper: the JSON format (Gson elements), written from this project's calls; not the real API.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input.isJsonObject()) {
            Map<U, U> map = new LinkedHashMap<>();
            input.getAsJsonObject().entrySet().forEach(e -> map.put(outOps.createString(e.getKey()), convertTo(outOps, e.getValue())));
            return outOps.createMap(map);
        }
        if (input.isJsonArray()) {
            List<U> list = new ArrayList<>();
            input.getAsJsonArray().forEach(e -> list.add(convertTo(outOps, e)));
            return outOps.createList(list);
        }
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
        // Gson's number goes on unchanged here, while DataFixerUpper's JsonOps first narrows it,
        // to a byte, short, int or long when it is whole and to a float or double otherwise.
        if (primitive.isNumber()) return outOps.createNumeric(primitive.getAsNumber());
        return outOps.createString(primitive.getAsString());
    }
}
