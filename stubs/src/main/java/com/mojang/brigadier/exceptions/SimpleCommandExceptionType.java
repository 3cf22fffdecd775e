// Stand-in for Brigadier: a fixed-message command error, written from this project's calls; not the real API.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class SimpleCommandExceptionType {
    private final Object message;

    public SimpleCommandExceptionType(Object message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(text(message));
    }

    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(text(message), reader);
    }

    static String text(Object message) {
        return message instanceof com.mojang.brigadier.Message m ? m.getString() : String.valueOf(message);
    }
}
