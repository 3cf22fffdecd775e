// Stand-in for Brigadier: a message text, written from this project's calls; not the real API.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
