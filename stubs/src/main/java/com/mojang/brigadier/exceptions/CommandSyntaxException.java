// Stand-in for Brigadier: the error of a command that can't be parsed or run, written from this project's calls; not the real API.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader == null ? null : reader.getString(), reader == null ? -1 : reader.getCursor());
    }

    private CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        return input == null || cursor < 0 ? super.getMessage() : super.getMessage() + " at position " + cursor + ": " + input;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
