/*
 * Keeps static extension points for Module Arrays. Tick callbacks go into a list that ignores
 * duplicates, while the presentation, action and context handlers each hold a single slot that a
 * later registration replaces. Registration is synchronized. Each reader copies its handler into a
 * local before calling it, and returns null or false when nothing is registered. Ticks run on a
 * snapshot of the list taken under the lock, so callbacks execute outside it.
 */
package com.pelredex.omnicontrol.module;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Optional extension points for Module Array ticks, presentation, actions and context screens. */
public final class ModuleArrayHooks {
    /**
     * held and needed are counts of a material, as reported by the presentation provider.
     */
    public record Requirement(String material, int held, int needed) {}
    public record Preview(String status, List<Requirement> requirements) {}
    public record Job(String id, int progress, String status) {}
    public record Presentation(Preview fabrication, Job job) {}
    public interface ActionHandler {
        String handle(ServerPlayer player, ModuleArrayEntity array, String action, int bay);
    }
    public interface ContextHandler {
        boolean open(ServerPlayer player, ModuleArrayEntity array, int bay);
    }
    private static final List<BiConsumer<ServerLevel, ModuleArrayEntity>> TICKS = new ArrayList<>();
    private static BiFunction<ServerLevel, ModuleArrayEntity, Presentation> presenter;
    private static ActionHandler actionHandler;
    private static ContextHandler contextHandler;
    private ModuleArrayHooks() {}
    public static synchronized void registerTick(BiConsumer<ServerLevel, ModuleArrayEntity> callback) {
        // Duplicates are found with equals, so registering the same callback instance twice keeps
        // only one entry.
        if (!TICKS.contains(callback)) TICKS.add(callback);
    }
    public static synchronized void registerPresentation(BiFunction<ServerLevel, ModuleArrayEntity, Presentation> provider) {
        presenter = provider;
    }
    public static synchronized void registerAction(ActionHandler handler) {
        actionHandler = handler;
    }
    public static synchronized void registerContext(ContextHandler handler) {
        contextHandler = handler;
    }
    public static boolean openContext(ServerPlayer player, ModuleArrayEntity array, int bay) {
        // The field is read once into a local so the null check and the call use the same handler.
        ContextHandler handler = contextHandler;
        return handler != null && handler.open(player, array, bay);
    }
    public static Presentation presentation(ServerLevel level, ModuleArrayEntity array) {
        BiFunction<ServerLevel, ModuleArrayEntity, Presentation> provider = presenter;
        // Returns null when no presentation provider is registered.
        return provider == null ? null : provider.apply(level, array);
    }
    public static String action(ServerPlayer player, ModuleArrayEntity array, String action, int bay) {
        ActionHandler handler = actionHandler;
        // Returns null when no action handler is registered.
        return handler == null ? null : handler.handle(player, array, action, bay);
    }
    static void tick(ServerLevel level, ModuleArrayEntity array) {
        List<BiConsumer<ServerLevel, ModuleArrayEntity>> callbacks;
        // The list is copied under the lock, so a callback that registers another tick does not
        // change the list being iterated.
        synchronized (ModuleArrayHooks.class) { callbacks = List.copyOf(TICKS); }
        for (var callback : callbacks) callback.accept(level, array);
    }
}
