// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects entries of one registry under one namespace; register(bus) listens for that registry's RegisterEvent,
 * which builds each entry from its supplier, puts it into the registry and binds its holder.
 */
public class DeferredRegister<T> {
    /** Host: registry keys of every DeferredRegister attached to a bus, in attach order. */
    private static final Set<ResourceKey<? extends Registry<?>>> ATTACHED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        for (DeferredHolder<T, ? extends T> holder : entries.keySet())
            if (holder.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        DeferredHolder<T, I> holder = createHolder(id);
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceLocation id) { return new DeferredHolder<>(id); }

    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        ATTACHED.add(registryKey);
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        MappedRegistry<T> registry = (MappedRegistry<T>) event.getRegistry();
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            if (value == null) throw new NullPointerException("Supplier for " + entry.getKey().getId() + " returned null");
            // The holder gets its value only through the bind call after this, so it stays unbound
            // (get throws) until this event runs; NeoForge's holders instead look the value up in
            // the registry by key.
            registry.register(entry.getKey().getId(), value);
            ((DeferredHolder<T, T>) entry.getKey()).bind(value);
        }
    }

    /**
     * Host: posts a RegisterEvent on the mod bus for every registry a DeferredRegister was attached to, in the
     * game's order (blocks, then items, then the rest in the order they were attached).
     */
    public static void postRegisterEvents(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        List<ResourceKey<? extends Registry<?>>> attached;
        synchronized (ATTACHED) { attached = List.copyOf(ATTACHED); }
        if (attached.contains(Registries.BLOCK)) order.add(Registries.BLOCK);
        if (attached.contains(Registries.ITEM)) order.add(Registries.ITEM);
        for (ResourceKey<? extends Registry<?>> key : attached) if (!order.contains(key)) order.add(key);
        // Only registries that some DeferredRegister was attached to get an event here, while
        // NeoForge posts one for each registry.
        for (ResourceKey<? extends Registry<?>> key : order) modBus.post(RegisterEvent.forKey(key));
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }

        @SuppressWarnings("unchecked")
        @Override public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.register(name, supplier);
        }

        @Override protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceLocation id) { return new DeferredBlock<>(id); }

        public DeferredBlock<Block> registerSimpleBlock(String name, BlockBehaviour.Properties properties) {
            return register(name, () -> new Block(properties));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(Registries.ITEM, namespace); }

        @SuppressWarnings("unchecked")
        @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.register(name, supplier);
        }

        @Override protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceLocation id) { return new DeferredItem<>(id); }

        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties properties) {
            return register(name, () -> new Item(properties));
        }

        /** A plain BlockItem named like the block. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block) {
            return register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }
}
