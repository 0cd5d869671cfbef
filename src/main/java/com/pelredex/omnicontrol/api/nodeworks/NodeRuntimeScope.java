/*
 * Makes a controller and its server level available to code running on the current thread, through
 * current(). Scopes nest: each one remembers the scope it replaced. Scopes must be closed in the
 * reverse order they were entered, so try-with-resources fits.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;

import net.minecraft.server.level.ServerLevel;

public final class NodeRuntimeScope implements AutoCloseable {
    private static final ThreadLocal<NodeRuntimeScope> ACTIVE = new ThreadLocal<>();

    private final ControllerEntity controller;
    private final ServerLevel level;
    private final NodeRuntimeScope previous;

    private NodeRuntimeScope(ControllerEntity controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
        // Reading the active scope before replacing it lets close() restore it, so the outer scope
        // is active again after a nested enter closes.
        this.previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static NodeRuntimeScope enter(ControllerEntity controller, ServerLevel level) {
        return new NodeRuntimeScope(controller, level);
    }

    /**
     * Throws when the thread is outside any scope, so runtime-only node code fails fast when it is
     * evaluated with no controller.
     */
    public static NodeRuntimeScope current() {
        NodeRuntimeScope scope = ACTIVE.get();
        if (scope == null) {
            throw new IllegalStateException("Runtime data requires Controller execution");
        }
        return scope;
    }

    public ControllerEntity controller() {
        return controller;
    }

    public ServerLevel level() {
        return level;
    }

    @Override
    public void close() {
        // When the outermost scope closes, the thread-local entry is removed outright rather than
        // set to null.
        if (previous == null) ACTIVE.remove();
        else ACTIVE.set(previous);
    }
}
