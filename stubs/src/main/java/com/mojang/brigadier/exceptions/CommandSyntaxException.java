// Stand-in of Mojang's brigadier for the Lumenite stand-in host: only what the mod and host call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        // Stack traces are never filled in here; brigadier fills them unless its
        // ENABLE_STACK_TRACES flag is turned off.
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int end = Math.min(input.length(), cursor);
        String context = (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end);
        return rawMessage + " at position " + cursor + ": " + context + "<--[HERE]";
    }

    public String getRawMessage() { return rawMessage; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }
}
