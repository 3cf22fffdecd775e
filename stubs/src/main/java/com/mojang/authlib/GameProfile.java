// Stand-in for Mojang authlib: a player's identity (id and name), written from this project's calls; not the real API.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private final com.mojang.authlib.properties.PropertyMap properties = new com.mojang.authlib.properties.PropertyMap();

    /** Signed extra data of the profile, such as its "textures". */
    public com.mojang.authlib.properties.PropertyMap getProperties() {
        return properties;
    }
}
