/*
 * Gives each mod namespace a random UUID stored in the overworld's saved data under a name built
 * from the namespace. The same world returns the same UUID across restarts, while each new world
 * gets a fresh one. get loads or creates the record through the data storage, and create marks new
 * records dirty so the UUID is written on the next save.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** A unique per-world key stored in the overworld's saved data. */
public final class TutorialWorldIdentity extends SavedData {
    private static final Factory<TutorialWorldIdentity> FACTORY =
            new Factory<>(TutorialWorldIdentity::create, TutorialWorldIdentity::load);

    private final UUID id;

    private TutorialWorldIdentity(UUID id) { this.id = id; }

    private static TutorialWorldIdentity create() {
        TutorialWorldIdentity data = new TutorialWorldIdentity(UUID.randomUUID());
        data.setDirty();
        return data;
    }

    /** Returns one stable identity per owner in each world. */
    public static UUID get(MinecraftServer server, String owner) {
        // Only lowercase letters, digits, '_', '.' and '-' are accepted, since the owner becomes
        // part of the saved-data name.
        if (owner == null || !owner.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("Tutorial owner must be a mod namespace");
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, owner + "_guided_tutorial_world").id;
    }

    static TutorialWorldIdentity load(CompoundTag tag, HolderLookup.Provider provider) {
        // A stored record without the Id tag gets a fresh random UUID through create, which marks
        // it dirty so the replacement is saved.
        return tag.hasUUID("Id") ? new TutorialWorldIdentity(tag.getUUID("Id")) : create();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putUUID("Id", id);
        return tag;
    }
}
