// Stand-in for Minecraft: reads one section of pack.mcmeta, written from this project's calls; not the real API.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}
