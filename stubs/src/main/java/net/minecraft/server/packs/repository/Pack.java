// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack (host type): only what OmniControl calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

/** A resource or data pack known to the pack list. */
public class Pack {
    private final String id;
    private final Component title;
    private final PackType type;
    private final PackSource source;
    private final boolean required;
    private final Position defaultPosition;

    public Pack(String id, Component title, PackType type, PackSource source, boolean required, Position defaultPosition) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.source = source;
        this.required = required;
        this.defaultPosition = defaultPosition;
    }

    public String getId() { return id; }

    public Component getTitle() { return title; }

    public PackType getType() { return type; }

    @Override public String toString() { return "Pack{" + id + ", " + type + ", " + source + ", " + defaultPosition + "}"; }

    public enum Position {
        TOP
    }
}
