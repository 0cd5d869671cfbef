// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Uses identity equality, where the game's Property compares name and value class, so separately
 * created equal properties differ here.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    public abstract String getName(T value);

    public Optional<T> getValue(String serialized) {
        for (T value : getPossibleValues()) if (getName(value).equals(serialized)) return Optional.of(value);
        return Optional.empty();
    }

    /** Values in declaration order, so callers can cycle through them. */
    public List<T> values() { return List.copyOf(getPossibleValues()); }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
