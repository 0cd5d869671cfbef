// Stand-in for Mojang's com.mojang.brigadier.StringReader (brigadier type): only what the stand-ins call.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A command line and a cursor into it. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw CommandSyntaxException.at(this, "Expected quote to start a string");
        skip();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') throw CommandSyntaxException.at(this, "Invalid escape sequence '" + c + "' in quoted string");
                b.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return b.toString();
            else b.append(c);
        }
        throw CommandSyntaxException.at(this, "Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char c = peek();
        return c == '"' || c == '\'' ? readQuotedString() : readUnquotedString();
    }

}
