// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE("single"),
    LEFT("left");

    private final String name;

    ChestType(String name) { this.name = name; }

    @Override public String getSerializedName() { return name; }
}
