// Stand-in for Mojang's com.mojang.brigadier.tree.CommandNode (brigadier type): only what the stand-ins call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: children, an optional command, and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    /** Merges a node of the same name into the existing one, as brigadier does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        CommandNode<S> merged = node.getCommand() != null ? node.withChildrenOf(existing) : existing;
        for (CommandNode<S> child : node.getChildren()) merged.addChild(child);
        children.put(node.getName(), merged);
    }

    private CommandNode<S> withChildrenOf(CommandNode<S> other) {
        for (CommandNode<S> child : other.getChildren()) addChild(child);
        return this;
    }
}
