/*
 * Turns a filter node into an ItemStack predicate, checking its settings against the item registry
 * once, when the predicate is built. Bad settings throw IllegalArgumentException then, not while
 * matching; a null node stands for an unconnected filter input.
 */
package com.pelredex.omnicontrol.graph;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Filters {
    public static Predicate<ItemStack> compile(Program.Node node)
    {
        if (node == null) throw new IllegalArgumentException("Missing filter connection");
        return switch (node.kind) {
            case ALL -> stack -> true;
            case EXACT -> {
                // The id must parse and be a registered item.
                var id = ResourceLocation.tryParse(node.value);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id))
                    throw new IllegalArgumentException("Invalid item filter: " + node.value);
                Item item = BuiltInRegistries.ITEM.get(id);
                yield stack -> stack.is(item);
            }
            case TAG -> {
                // Strips one leading '#', so "#ns:path" and "ns:path" both work. The tag must be
                // known to the item registry.
                var id = ResourceLocation.tryParse(node.value.replaceFirst("^#", ""));
                if (id == null) throw new IllegalArgumentException("Invalid tag filter");
                var tag = TagKey.create(Registries.ITEM, id);
                if (BuiltInRegistries.ITEM.getTag(tag).isEmpty())
                    throw new IllegalArgumentException("Unknown item tag: " + id);
                yield stack -> stack.is(tag);
            }
            case LIST -> {
                if (node.items == null || node.items.isEmpty())
                    throw new IllegalArgumentException("List filter has no items");

                // One invalid entry fails the whole list; duplicate ids merge in the set.
                Set<Item> items = new HashSet<>();
                for (String itemId : node.items) {
                    var id = ResourceLocation.tryParse(itemId);
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id))
                        throw new IllegalArgumentException("Invalid List item: " + itemId);
                    items.add(BuiltInRegistries.ITEM.get(id));
                }

                yield stack -> items.contains(stack.getItem());
            }
            case MOD -> {
                var namespace = node.value;
                // The namespace must be non-blank and used by at least one registered item; stacks
                // match on their item's registry namespace.
                if (namespace.isBlank() || BuiltInRegistries.ITEM.keySet().stream().noneMatch(id -> id.getNamespace().equals(namespace)))
                    throw new IllegalArgumentException("Invalid mod namespace: " + namespace);
                yield stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(namespace);
            }
            // Node kinds that are not filters reach this branch.
            default -> throw new IllegalArgumentException("Expected a filter node");
        };
    }
}
