// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher (brigadier type): only what OmniControl and the launcher call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a command line against it and runs the command it reaches. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the command line (no leading slash); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new LinkedHashMap<>());
        if (parsed.error != null) throw parsed.error;
        return parsed.node.getCommand().run(new CommandContext<>(source, parsed.arguments));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {}

    /**
     * Parses depth-first: literal children are tried before argument children, and the first
     * branch that parses without error is returned. Brigadier's own dispatcher instead gathers
     * every branch that parses and ranks them. It also follows redirects and forks, which this
     * stub has none of.
     */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return new Parsed<>(node, arguments, null);
            return new Parsed<>(null, arguments, CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error"));
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ')
                return new Parsed<>(null, arguments, CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data"));
            reader.skip();
        }
        int afterSeparator = reader.getCursor();
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) ordered.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) ordered.add(child);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : ordered) {
            if (!child.canUse(source)) continue;
            reader.setCursor(afterSeparator);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    int wordStart = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ' ') reader.skip();
                    if (!reader.getString().substring(wordStart, reader.getCursor()).equals(literal.getLiteral())) {
                        reader.setCursor(wordStart);
                        if (error == null) error = CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error");
                        continue;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    int argStart = reader.getCursor();
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    }
                    if (reader.getCursor() == argStart && value instanceof String s && s.isEmpty()) {
                        throw CommandSyntaxException.at(reader, "Expected argument '" + argument.getName() + "'");
                    }
                    next.put(argument.getName(), value);
                }
                Parsed<S> result = parse(child, reader, source, next);
                if (result.error == null) return result;
                error = result.error;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        reader.setCursor(start);
        return new Parsed<>(null, arguments, error != null ? error
                : CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error"));
    }
}
