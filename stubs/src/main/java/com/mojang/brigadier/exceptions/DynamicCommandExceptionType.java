// Stand-in for Brigadier: a command error whose message is made from one argument, written from this project's calls; not the real API.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, ?> function;

    public DynamicCommandExceptionType(Function<Object, ?> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(SimpleCommandExceptionType.text(function.apply(arg)));
    }
}
