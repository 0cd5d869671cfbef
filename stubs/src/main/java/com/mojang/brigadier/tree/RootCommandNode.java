// Stand-in for Mojang's com.mojang.brigadier.tree.RootCommandNode (brigadier type): only what the stand-ins call.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }
}
