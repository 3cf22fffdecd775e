// Stand-in for Minecraft: the advancements of the loaded data packs (here: data/<namespace>/advancement/<path>.json on the class path), written from this project's calls; not the real API.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> advancements = new HashMap<>();

    /** The advancement with this id, or null if no data file defines it. */
    public AdvancementHolder get(ResourceLocation id) {
        // Unlike Minecraft, which fills its map when data packs reload, this stub reads the file
        // from the class path on first lookup and caches the result, misses included.
        return advancements.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : ServerAdvancementManager.class.getClassLoader()).getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
            List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
            AdvancementRequirements requirements = AdvancementRequirements.allOf(criteria);
            if (json.has("requirements")) {
                List<List<String>> groups = new ArrayList<>();
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    groups.add(((JsonArray) group).asList().stream().map(JsonElement::getAsString).toList());
                }
                requirements = new AdvancementRequirements(groups);
            }
            // Only the parent and requirements are kept; display and rewards are never read.
            return Optional.of(new AdvancementHolder(id, new Advancement(parent, requirements)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
