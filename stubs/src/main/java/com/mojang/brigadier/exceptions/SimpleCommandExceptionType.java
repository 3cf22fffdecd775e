// Stand-in for Brigadier: a fixed-message command error, written from this project's calls; not the real API.
package com.mojang.brigadier.exceptions;


public class SimpleCommandExceptionType {
    private final Object message;

    public SimpleCommandExceptionType(Object message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(text(message));
    }

    static String text(Object message) {
        return message instanceof com.mojang.brigadier.Message m ? m.getString() : String.valueOf(message);
    }
}
