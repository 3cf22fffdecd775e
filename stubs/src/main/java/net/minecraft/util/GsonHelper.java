// Stand-in for Minecraft: JSON reading helpers, written from this project's calls; not the real API.
package net.minecraft.util;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** Reads a JSON object from the reader (leniently, as the game does). */
    public static com.google.gson.JsonObject parse(java.io.Reader reader) {
        com.google.gson.stream.JsonReader json = new com.google.gson.stream.JsonReader(reader);
        json.setLenient(true);
        com.google.gson.JsonElement element = com.google.gson.JsonParser.parseReader(json);
        if (!element.isJsonObject()) {
            throw new com.google.gson.JsonParseException("Expected a JSON object");
        }
        return element.getAsJsonObject();
    }

    public static com.google.gson.JsonObject parse(String text) {
        return parse(new java.io.StringReader(text));
    }
}
