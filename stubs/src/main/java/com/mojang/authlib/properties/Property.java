// Stand-in for Mojang authlib: one named, optionally signed profile property, written from this project's calls; not the real API.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
