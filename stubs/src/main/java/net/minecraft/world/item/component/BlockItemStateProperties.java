// Stand-in for Minecraft's net.minecraft.world.item.component.BlockItemStateProperties (host type): only what OmniControl calls.
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block-state property values (by name) a block item places its block with. */
public record BlockItemStateProperties(Map<String, String> properties) {

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    /** The state with every known property set to its stored value; unknown names and values are skipped. */
    public BlockState apply(BlockState state) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property != null) state = update(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState update(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
