// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public Collection<T> getPossibleValues() { return values; }

    /**
     * Lower-cases the constant name for enums that are not StringRepresentable, which the game's
     * EnumProperty does not accept at all.
     */
    @Override public String getName(T value) {
        if ((Object) value instanceof StringRepresentable named) return named.getSerializedName();
        return value.name().toLowerCase(Locale.ROOT);
    }
}
