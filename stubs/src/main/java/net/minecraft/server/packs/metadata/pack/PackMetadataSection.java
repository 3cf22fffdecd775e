// Stand-in for Minecraft: the "pack" section of pack.mcmeta, written from this project's calls; not the real API.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonObject;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public record PackMetadataSection(Component description, int packFormat, Optional<Object> supportedFormats) {
    public static final MetadataSectionSerializer<PackMetadataSection> TYPE = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() {
            return "pack";
        }

        @Override
        public PackMetadataSection fromJson(JsonObject json) {
            // Description is read only as plain text and supported_formats is ignored; Minecraft
            // parses both.
            return new PackMetadataSection(Component.literal(json.has("description") ? json.get("description").getAsString() : ""),
                json.get("pack_format").getAsInt(), Optional.empty());
        }
    };
}
