// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (host type): only what OmniControl calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String contents) { this.contents = contents; }

    public static MutableComponent create(String contents) { return new MutableComponent(contents); }

    @Override public String getContentsString() { return contents; }
    /**
     * This stub returns a read-only view, unlike the game, whose getSiblings returns the
     * component's own list, which callers can modify.
     */
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    @Override public String toString() { return getString(); }
}
