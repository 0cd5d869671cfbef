// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException (brigadier type): only what OmniControl and the stand-ins call.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException at(StringReader reader, String text) {
        return new CommandSyntaxException(() -> text, reader.getString(), reader.getCursor());
    }

    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        String text = message.getString();
        // The context here is the whole input up to the cursor. Brigadier's message keeps only the
        // last ten characters before the cursor, prefixed with "..." when it cuts them.
        return input == null || cursor < 0 ? text : text + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
