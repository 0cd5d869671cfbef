// Stand-in for Mojang's com.mojang.brigadier.context.CommandContext (brigadier type): only what OmniControl calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of one command run. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        return clazz.cast(value);
    }
}
